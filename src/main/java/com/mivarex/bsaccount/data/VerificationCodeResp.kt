/*
 * Payload returned by requestVerificationCode and getLogoutCode; Gson fills times from the Times
 * key.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class VerificationCodeResp(@SerializedName("Times") val times: Int)
