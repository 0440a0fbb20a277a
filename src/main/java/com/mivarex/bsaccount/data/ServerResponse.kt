package com.mivarex.bsaccount.data

/**
 * No SerializedName here, so these capitalised property names must match the JSON keys exactly.
 */
data class ServerResponse<T>(val Code: Int, val Message: String,val Data:T)
