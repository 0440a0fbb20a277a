/*
 * Pairs a SharkID with its AccessToken for a token check.
 */
package com.mivarex.bsaccount.data

data class AccessTokenCheckReq(
        val SharkID:String,
        val AccessToken:String)
