package com.mivarex.bsaccount.data.encrypt

import com.mivarex.deviceinfosdk.EncryptUtils

class RequestEncryptStrategy : EncryptionStrategy {
    /**
     * An empty call throws ArrayIndexOutOfBoundsException; parts after the third are ignored.
     */
    override fun encrypt(vararg raw: String): String {
        // Fewer than three parts: pass the first one through unencrypted
        if (raw.size < 3) {
            return raw[0]
        }
        return EncryptUtils.getBsEncryptBody(
            raw[0],
            raw[1],
            raw[2] )
    }

    /**
     * Single strings are always returned unencrypted.
     */
    override fun encrypt(raw: String): String {
        return raw
    }
}
