// Stand-in for the Weibo SDK 4.x's SsoHandler (not the real SDK). authorize answers on the main
// thread as the user SsoHandler.nextUser (system property "stub.weibo.user", default
// "weibo_user_1"): onSuccess with token "weibo-code-<user>" (the auth code the account server
// stand-in maps to that Weibo user), uid "weibo-uid-<user>", valid for 30 days; a null nextUser
// answers cancel. WbSdk.install must come first. The answer never comes through authorizeCallBack.
package com.sina.weibo.sdk.auth.sso

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener

class SsoHandler(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun authorize(listener: WbAuthListener) {
        checkNotNull(WbSdk.authInfo) { "WbSdk.install was not called" }
        val user = nextUser
        Handler(Looper.getMainLooper()).post {
            if (user == null) {
                listener.cancel()
            } else {
                val expires = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
                listener.onSuccess(Oauth2AccessToken("weibo-code-$user", "weibo-uid-$user", expires))
            }
        }
    }

    fun authorizeCallBack(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        @JvmField
        var nextUser: String? = System.getProperty("stub.weibo.user", "weibo_user_1")
    }
}
