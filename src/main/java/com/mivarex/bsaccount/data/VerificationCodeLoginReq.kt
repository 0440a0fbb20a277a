package com.mivarex.bsaccount.data

/**
 *
 * 验证码进行登入的请求实体类
 */
data class VerificationCodeLoginReq(
    val CountryCode: Int,
    val PhoneNum: String,
    val VerificationCode: String,
    /**
     * 唯一机器码
     */
    val IMEI: String
)
