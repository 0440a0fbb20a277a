package com.mivarex.bsaccount.data

/**
 * ClientID and RedirectUri are required; State and Scope may be null.
 */
data class AuthTokenReq(
        val ClientID: String,
        val RedirectUri: String,
        val State: String?,
        val Scope: String?)
