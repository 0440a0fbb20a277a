/*
 * Request carrying the verification code sent when logging out.
 */
package com.mivarex.bsaccount.data

data class VerificationCodeLogoutReq(val VerificationCode: String)
