package com.mivarex.bsaccount.data

/**
 * This is the payload of both requestVerificationCode and getLogoutCode in BSAccountDataSource.
 */
data class VerificationCodeResp(val Times: Int)
