/*
 * Gson request body for an activity token; each property is written under the capitalized key
 * named in its SerializedName.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class ActivityTokenReq(
    @SerializedName(value = "RomVersion")
    val romVersion: String,
    @SerializedName(value = "AppVersion")
    val appVersionCode: Int,
    @SerializedName(value = "IMEI")
    val deviceId: String,
    @SerializedName(value = "ActivityID")
    val activityId: Int
)
