/*
 * Stores a fixed token string under a fixed key in the given Bundle.
 */
package com.mivarex.bsaccount.Utils

import android.os.Bundle

object AuthUtils {
    fun insertToken(bundle: Bundle) {
        bundle.putString("bsa_token_key", "com.mivarex.bsa.openapi.token")
    }
}
