package com.mivarex.bsaccount.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Capitalized property names double as serialized keys, so renaming one changes its key.
 */
@Parcelize
data class UserProfile(
    val Uid: String,
    val SharkID: String,
    val PhoneNum: String,
    val CountryCode: Int,
    val Nickname: String,
    val Avatar: String,
    val Birthday: Long,
    val Gender: Int,
    val Address: String
) : Parcelable
