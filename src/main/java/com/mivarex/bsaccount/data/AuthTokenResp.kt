package com.mivarex.bsaccount.data

/**
 * With no SerializedName, these property names are the JSON keys, so renaming one breaks parsing.
 */
data class AuthTokenResp(val SharkID: String, val Code: String, val State: String)
