/*
 * Holds one bind's union ID, nickname, avatar and third UID, which Gson fills from capitalised
 * JSON keys.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import android.os.Parcelable

/**
 * Unlike BindThirdResp, its fields are var and it has no platform field.
 */
@Parcelize
data class BindRespInProfile(
    @SerializedName(value = "UnionID")
    var unionID: String,
    @SerializedName(value = "Nickname")
    var nickname: String,
    @SerializedName(value = "Avatar")
    var avatar: String,
    @SerializedName(value = "ThirdUID")
    var thirdUID: String
) : Parcelable
