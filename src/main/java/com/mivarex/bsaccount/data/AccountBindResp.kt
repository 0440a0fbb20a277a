/*
 * Gson maps the Platform, UnionID, Nickname, Avatar and ThirdUID JSON keys onto these properties,
 * with Nickname landing in nickName; @Parcelize makes it Parcelable.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AccountBindResp(
    @SerializedName("Platform") val platform: Int,
    @SerializedName("UnionID") val unionID: String,
    @SerializedName("Nickname") val nickName: String,
    @SerializedName("Avatar") val avatar: String,
    @SerializedName("ThirdUID") val thirdUID: String) : Parcelable
