package com.mivarex.bsaccount.data.encrypt

import com.mivarex.deviceinfosdk.EncryptUtils

class ResponseDecryptStrategy : DecryptionStrategy {
    /**
     * An empty call throws ArrayIndexOutOfBoundsException; only the first three parts reach
     * getBsDecryptBody.
     */
    override fun decrypt(vararg data: String): String {
        // Fewer than three parts: pass the first one through undecrypted
        if ( data.size < 3 ){
            return data[0]
        }
        return EncryptUtils.getBsDecryptBody(
            data[0],
            data[1],
            data[2] )
    }

    /**
     * Single strings always come back undecrypted.
     */
    override fun decrypt(data: String): String {
        return data
    }
}
