package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are the capitalised names given in SerializedName.
 */
data class AuthTokenResp(@SerializedName("SharkID") val sharkID: String, @SerializedName("Code") val code: String, @SerializedName("State") val state: String)
