/*
 * Request payload that identifies a user by a SharkID string.
 */
package com.mivarex.bsaccount.data

data class InformationReq(val SharkID: String)
