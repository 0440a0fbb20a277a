package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * The devices (by model) the account is signed in on, checked before it is cancelled.
 */
data class CancelRiskResp(@SerializedName("Devices") val devices: List<String>)
