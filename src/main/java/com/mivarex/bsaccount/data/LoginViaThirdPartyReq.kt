/*
 * Third-party login request with an integer platform code and an auth code, plus an access token
 * that defaults to null when the caller omits it.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class LoginViaThirdPartyReq(
    @SerializedName("Platform") val platform: Int,
    @SerializedName("AuthCode") val authCode: String,
    @SerializedName("AccessToken") val accessToken: String? = null
)
