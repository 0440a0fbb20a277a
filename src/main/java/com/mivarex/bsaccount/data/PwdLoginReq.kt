package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * 密码登入的请求实体类
 */
data class PwdLoginReq(
    /**
     * 密码
     */
    @SerializedName("Password")
    val password: String,
    /**
     * 手机号的国家码
     */
    @SerializedName("CountryCode")
    val countryCode: Int,
    /**
     * 手机号
     */
    @SerializedName("PhoneNum")
    val phoneNum: String,
    /**
     * 唯一机器码
     */
    @SerializedName("IMEI")
    val IMEI: String
)
