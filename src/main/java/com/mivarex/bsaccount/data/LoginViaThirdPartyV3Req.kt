/*
 * Gson request body for third-party login; accessToken and uId default to null so callers may omit
 * them, and by default Gson leaves null fields out.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class LoginViaThirdPartyV3Req(
    @SerializedName(value = "Platform")
    val platform: Int,
    @SerializedName(value = "AuthCode")
    val authCode: String,
    @SerializedName(value = "AccessToken")
    val accessToken: String? = null,
    @SerializedName(value = "UID")
    val uId: String? = null,
    @SerializedName(value = "IMEI")
    val imei: String
)
