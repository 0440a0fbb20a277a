/*
 * Request body for getPhoneValidateCode, made of a country code, phone number and SharkID.
 */
package com.mivarex.bsaccount.data

data class VerificationCodeValidateReq(
        val CountryCode: Int,
        val PhoneNum: String,
        val SharkID: String
)
