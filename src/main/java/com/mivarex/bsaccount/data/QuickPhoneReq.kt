package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * One-tap login with the carrier SDK's token; binding also names the third-party account.
 */
data class QuickPhoneReq(
    @SerializedName("Token") val token: String,
    @SerializedName("IMEI") val imei: String? = null,
    @SerializedName("Platform") val platform: Int? = null,
    @SerializedName("UnionID") val unionId: String? = null
)
