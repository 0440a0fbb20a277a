/*
 * Login response with the account id, access and refresh tokens, expiry and first-login flag,
 * filled by Gson from capitalized JSON keys and made Parcelable for passing between components.
 */
package com.mivarex.bsaccount.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Profile is the only var, so it can be replaced after construction, and its nullable type allows
 * a result without a profile.
 */
@Parcelize
data class LoginResult(
    @SerializedName("SharkID") val sharkId: String,
    @SerializedName("AccessToken") val accessToken: String,
    @SerializedName("RefreshToken") val refreshToken: String,
    @SerializedName("Expires") val expires: Long,
    @SerializedName("IsFirst") val isFirst: Boolean,
    @SerializedName("Profile") var profile: UserProfile?
) : Parcelable
