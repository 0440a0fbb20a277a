/*
 * Carries a name and identity string under JSON keys Name and Identity.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class RealNameReq(@SerializedName("Name") val name:String,@SerializedName("Identity")val identity:String)
