/*
 * Carries a user's profile with its binding data, read by Gson under capitalised JSON keys and
 * passed between Android components as a Parcelable.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Every property is var, so a parsed instance can be edited in place.
 */
@Parcelize
data class UserProfileWithBind(
    @SerializedName("SharkID")
    var sharkID: String,
    @SerializedName("Uid")
    var uid: String,
    @SerializedName("Nickname")
    var nickName: String,
    @SerializedName("Avatar")
    var avatar: String,
    @SerializedName("Gender")
    var gender: Int,
    @SerializedName("Birthday")
    var birthday: Long,
    @SerializedName("Address")
    var address: String,
    @SerializedName("PhoneNum")
    var phoneNum: String,
    @SerializedName("CountryCode")
    var countryCode: Int,
    @SerializedName("IsBind")
    var isBind: Boolean,
    @SerializedName("Bind")
    var bind: BindRespInProfile
) : Parcelable
