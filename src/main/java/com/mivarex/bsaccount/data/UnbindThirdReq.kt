package com.mivarex.bsaccount.data

/**
 * Removes the binding of one third-party account (its union ID on that platform).
 */
data class UnbindThirdReq(val UnionID: String, val Platform: Int)
