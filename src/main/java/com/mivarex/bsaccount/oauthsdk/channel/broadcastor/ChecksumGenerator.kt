package com.mivarex.bsaccount.oauthsdk.channel.broadcastor

import java.security.MessageDigest

/**
 * The checksum an SDK app sends with its registration: a SHA-256 digest of content, SDK version and package.
 */
object ChecksumGenerator {
    @JvmStatic
    fun gen(content: String?, sdkVersion: Int, appPackage: String?): ByteArray? {
        if (content == null || appPackage == null) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(content.toByteArray())
        digest.update(sdkVersion.toString().toByteArray())
        digest.update(appPackage.toByteArray())
        return digest.digest()
    }
}
