package com.mivarex.bsaccount.data

/**
 * Holds a new RefreshToken along with the new AccessToken and Expires.
 */
data class AccessTokenRefreshResp(
        val SharkID: String,
        val AccessToken: String,
        val RefreshToken: String,
        val Expires: Long)
