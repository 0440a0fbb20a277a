package com.mivarex.bsaccount.oauthsdk.channel

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Delivers a response bundle to the app that sent the command, as a broadcast to that package alone.
 */
object BSCmdSenderV1 {
    const val ACTION_RESP = "com.mivarex.bsaccount.oauthsdk.action.RESP"
    const val KEY_SENDER_PACKAGE = "_bsa_cmd_appPackage"

    class Params {
        var targetPkgName: String = ""
        var bundle: Bundle = Bundle()
    }

    @JvmStatic
    fun send(context: Context, params: Params): Boolean {
        if (params.targetPkgName.isEmpty()) {
            return false
        }
        val intent = Intent(ACTION_RESP)
        intent.setPackage(params.targetPkgName)
        intent.putExtras(params.bundle)
        intent.putExtra(KEY_SENDER_PACKAGE, context.packageName)
        context.sendBroadcast(intent)
        return true
    }
}
