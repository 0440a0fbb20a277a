package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * 注销账号，直接注销
 */
data class LogoutStraightReq(
    @SerializedName("IMEI")
    val imei: String
)
