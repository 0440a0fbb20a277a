package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 *
 * 验证密码并登入的请求实体类
 */
data class VerifyPwdAndLoginReq(
    /**
     * 密码
     */
    @SerializedName("Password")
    val password: String,
    /**
     * 唯一机器码
     */
    @SerializedName("IMEI")
    val IMEI: String
)
