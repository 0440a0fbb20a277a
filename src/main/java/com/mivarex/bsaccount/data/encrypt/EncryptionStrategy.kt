/*
 * Declares encryption that turns several raw string parts, or a single string, into one result
 * string.
 */
package com.mivarex.bsaccount.data.encrypt

interface EncryptionStrategy {
    fun encrypt(vararg raw: String): String

    fun encrypt(raw: String): String
}
