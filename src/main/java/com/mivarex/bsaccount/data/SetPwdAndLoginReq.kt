package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 *
 * 设置新密码和登入
 */
data class SetPwdAndLoginReq(
    /**
     * 新密码
     */
    @SerializedName("Password")
    val password: String,
    /**
     * 验证通过的凭据
     */
    @SerializedName("Proof")
    val proof: String,
    /**
     * 唯一机器码
     */
    @SerializedName("IMEI")
    val IMEI: String
)
