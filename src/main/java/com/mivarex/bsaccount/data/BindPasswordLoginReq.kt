/*
 * Gson request body for password-login binding; password is the only nullable field, and each
 * property is written under its SerializedName key.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class BindPasswordLoginReq(
    @SerializedName(value = "UnionID")
    val unionID: String,
    @SerializedName(value = "Platform")
    val platform: Int,
    @SerializedName(value = "Proof")
    val proof: String,
    @SerializedName(value = "Password")
    val password: String?,
    @SerializedName(value = "IMEI")
    val imei: String
)
