/*
 * Gson reads the same token fields as a refresh response, plus Profile, which may be null, and
 * IsFirst; @Parcelize makes instances passable through Android Bundles and Intents.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AccessTokenResp(
        @SerializedName("SharkID") val sharkID: String,
        @SerializedName("AccessToken") val accessToken: String,
        @SerializedName("RefreshToken") val refreshToken: String,
        @SerializedName("Expires") val expires: Long,
        @SerializedName("Profile") val profile: UserProfile?,
        @SerializedName("IsFirst") val isFirst: Boolean
):Parcelable
