/*
 * Holds one bind entry with its platform number, which Gson parses from capitalised JSON keys.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import android.os.Parcelable

@Parcelize
data class BindThirdResp(
    @SerializedName(value = "UnionID")
    val unionID: String,
    @SerializedName(value = "Platform")
    val platform: Int,
    @SerializedName(value = "Nickname")
    val nickname: String,
    @SerializedName(value = "Avatar")
    val avatar: String,
    @SerializedName(value = "ThirdUID")
    val thirdUID: String
) : Parcelable
