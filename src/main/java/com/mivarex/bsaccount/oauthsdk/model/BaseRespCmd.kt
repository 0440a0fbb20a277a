package com.mivarex.bsaccount.oauthsdk.model

import android.os.Bundle

/**
 * A response command sent back to the app that called the SDK. errCode 0 means success.
 */
open class BaseRespCmd(private val type: Int) {
    var errCode: Int = 0

    open fun toBundle(bundle: Bundle) {
        bundle.putInt(KEY_CMD_TYPE, type)
        bundle.putInt(KEY_ERR_CODE, errCode)
    }

    companion object {
        const val KEY_CMD_TYPE = "_bsapi_cmd_type"
        const val KEY_ERR_CODE = "_bsapi_resp_errcode"
    }
}
