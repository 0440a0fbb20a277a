/*
 * Wraps a single nickname string as a request payload.
 */
package com.mivarex.bsaccount.data

data class CheckNameReq(val Nickname: String)
