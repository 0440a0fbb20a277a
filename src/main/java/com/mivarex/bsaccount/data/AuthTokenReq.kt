/*
 * Gson writes these under capitalized keys; by default it leaves State and Scope out of the JSON
 * when they are null.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class AuthTokenReq(
        @SerializedName("ClientID") val clientID: String,
        @SerializedName("RedirectUri") val redirectUri: String,
        @SerializedName("State") val state: String?,
        @SerializedName("Scope") val scope: String?)
