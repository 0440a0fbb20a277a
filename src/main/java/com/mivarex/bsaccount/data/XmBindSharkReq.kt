/*
 * Request body for bindXmWithShark; Gson maps each camel-case property to the capitalised key
 * named in its SerializedName annotation.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class XmBindSharkReq(
    @SerializedName("UnionID") val unionID: String,
    @SerializedName("Nickname") val nickname: String,
    @SerializedName("CountryCode") val countryCode: Int,
    @SerializedName("PhoneNum") val phoneNum: String,
    @SerializedName("VerificationCode") val verificationCode: String
)
