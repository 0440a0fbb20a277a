package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

//用于绑定第三方平台账号并尝试登陆
data class BindAndLoginReq(
    @SerializedName(value = "UnionID")
    val unionId: String,
    @SerializedName(value = "Platform")
    val platform: Int,
    @SerializedName(value = "CountryCode")
    val countryCode: Int,
    @SerializedName(value = "PhoneNum")
    val mobile: String,
    @SerializedName(value = "VerificationCode")
    val verificationCode: String
)
