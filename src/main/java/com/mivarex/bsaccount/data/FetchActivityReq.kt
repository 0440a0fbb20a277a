/*
 * Gson request body for fetching activities; Uid has no SerializedName, so Gson writes it under
 * its own name.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class FetchActivityReq(
    @SerializedName(value = "RomVersion")
    val romVersion: String,
    @SerializedName(value = "AppVersion")
    val appVersionCode: Int,
    @SerializedName(value = "IMEI")
    val deviceId: String,
    val Uid: String?
)
