/*
 * Request body for requestVerificationCode, carrying the country code and phone number.
 */
package com.mivarex.bsaccount.data

data class VerificationCodeReq(val CountryCode: Int, val PhoneNum: String)
