package com.mivarex.bsaccount.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so it can travel in a Bundle; only Profile is nullable.
 */
@Parcelize
data class AccessTokenResp(
        val SharkID: String,
        val AccessToken: String,
        val RefreshToken: String,
        val Expires: Long,
        val Profile: UserProfile?,
        val IsFirst: Boolean
):Parcelable
