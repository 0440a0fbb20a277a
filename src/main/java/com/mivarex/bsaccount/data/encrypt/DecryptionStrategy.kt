/*
 * Declares decryption that turns several string parts, or a single string, into one result string.
 */
package com.mivarex.bsaccount.data.encrypt

interface DecryptionStrategy {
    fun decrypt(vararg data: String): String
    fun decrypt(data: String): String
}
