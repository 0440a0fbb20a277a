/*
 * Wraps the list of account binds that Gson reads from the JSON key Binds, as a Parcelable.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import android.os.Parcelable

@Parcelize
data class BindListResp(
    @SerializedName(value = "Binds")
    val binds: List<AccountBindResp>
) : Parcelable
