/*
 * Forwards WeChat SDK intents to the shared API from PlatformUtils, which calls onReq or onResp
 * here; responses go to PlatformUtils, then the screen closes.
 */
package com.mivarex.bsaccount.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If getWxApi returns null, no callback runs and finish is never reached.
        PlatformUtils.getInstance(this).getWxApi()?.handleIntent(intent, this)
    }


    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        Log.e(TAG,"onResp")
        if (resp!=null){
            PlatformUtils.getInstance(this).handleWechatResp(resp)
        }
        // Finishes even when resp is null.
        this.finish()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one.
        setIntent(intent)
        PlatformUtils.getInstance(this).getWxApi()?.handleIntent(intent, this)
    }

}
