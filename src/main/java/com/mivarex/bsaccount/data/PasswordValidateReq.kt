package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * 密码校验请求
 */
data class PasswordValidateReq (
    @SerializedName("Password")
    val password: String,
    @SerializedName("IMEI")
    val imei: String,
)
