package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The serialized keys are the capitalised names given in SerializedName.
 */
@Parcelize
data class UserProfile(
    @SerializedName("Uid") val uid: String,
    @SerializedName("SharkID") val sharkID: String,
    @SerializedName("PhoneNum") val phoneNum: String,
    @SerializedName("CountryCode") val countryCode: Int,
    @SerializedName("Nickname") val nickname: String,
    @SerializedName("Avatar") val avatar: String,
    @SerializedName("Birthday") val birthday: Long,
    @SerializedName("Gender") val gender: Int,
    @SerializedName("Address") val address: String
) : Parcelable
