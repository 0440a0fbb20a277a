// Stand-in for the vendor device-info SDK's body encryption (not the real SDK): AES/CBC/PKCS5 with
// key and IV derived by SHA-256 from the caller's key and timestamp, Base64 text out. Plain JDK
// only, so the account server stand-in can use it on a plain JVM too.
package com.mivarex.deviceinfosdk

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptUtils {

    @JvmStatic
    fun getBsEncryptBody(body: String, key: String, timestamp: String): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, timestamp).doFinal(body.toByteArray(Charsets.UTF_8)))

    /**
     * Throws when the body was not made by getBsEncryptBody with the same key and timestamp.
     */
    @JvmStatic
    fun getBsDecryptBody(body: String, key: String, timestamp: String): String =
        String(cipher(Cipher.DECRYPT_MODE, key, timestamp).doFinal(Base64.getDecoder().decode(body.trim())), Charsets.UTF_8)

    private fun cipher(mode: Int, key: String, timestamp: String): Cipher {
        val sha = MessageDigest.getInstance("SHA-256")
        val secret = sha.digest("$key|$timestamp".toByteArray(Charsets.UTF_8))
        val iv = sha.digest(secret).copyOf(16)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(secret, "AES"), IvParameterSpec(iv))
        }
    }
}
