/*
 * Response describing a third-party account's bind state, filled by Gson from capitalized JSON
 * keys and made Parcelable so it can be passed in a Bundle or Intent.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CheckXmBoundResp(
    @SerializedName("UnionID") val unionId: String,
    @SerializedName("Nickname") val nickname: String,
    @SerializedName("IsBind") val isBind: Boolean,
    @SerializedName("Avatar") val avatar: String,
    @SerializedName("ThirdUID") val thirdUID: String
) : Parcelable
