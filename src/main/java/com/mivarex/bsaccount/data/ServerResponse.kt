package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are the capitalised names given in SerializedName.
 */
data class ServerResponse<T>(@SerializedName("Code") val code: Int, @SerializedName("Message") val message: String,@SerializedName("Data") val data:T)
