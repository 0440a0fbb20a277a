/*
 * Request payload holding one auth code, which Gson serializes under the JSON key AuthCode.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class CheckXmBoundReq(@SerializedName("AuthCode") val authCode: String)
