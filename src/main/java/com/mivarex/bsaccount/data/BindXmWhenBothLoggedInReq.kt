/*
 * Pairs UnionID with Nickname; with no SerializedName, Gson keys follow the property names.
 */
package com.mivarex.bsaccount.data

data class BindXmWhenBothLoggedInReq(val UnionID: String, val Nickname: String)
