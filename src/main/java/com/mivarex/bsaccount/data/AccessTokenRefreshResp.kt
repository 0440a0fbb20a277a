/*
 * Gson maps the capitalized SharkID, AccessToken, RefreshToken and Expires JSON keys onto these
 * camel-case properties.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class AccessTokenRefreshResp(
        @SerializedName("SharkID") val sharkID: String,
        @SerializedName("AccessToken") val accessToken: String,
        @SerializedName("RefreshToken") val refreshToken: String,
        @SerializedName("Expires") val expires: Long)
