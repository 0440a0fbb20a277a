package com.mivarex.bsaccount.oauthsdk.model.cmd

import android.os.Bundle
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd

/**
 * The authorisation command: its response carries the auth code (token) and the caller's state.
 */
class AuthCmd {
    class Resp : BaseRespCmd(TYPE_AUTH) {
        var token: String? = null
        var state: String? = null

        override fun toBundle(bundle: Bundle) {
            super.toBundle(bundle)
            bundle.putString(KEY_RESP_TOKEN, token)
            bundle.putString(KEY_RESP_STATE, state)
        }
    }

    companion object {
        const val TYPE_AUTH = 1
        const val KEY_RESP_TOKEN = "_bsapi_authcmd_resp_token"
        const val KEY_RESP_STATE = "_bsapi_authcmd_resp_state"
    }
}
