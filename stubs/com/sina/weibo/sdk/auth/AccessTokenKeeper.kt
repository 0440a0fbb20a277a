// Stand-in for the Weibo SDK 4.x's AccessTokenKeeper (not the real SDK): keeps the token in the
// SharedPreferences file "com_weibo_sdk_android".
package com.sina.weibo.sdk.auth

import android.content.Context

object AccessTokenKeeper {
    private const val PREFS = "com_weibo_sdk_android"

    @JvmStatic
    fun writeAccessToken(context: Context, token: Oauth2AccessToken?) {
        if (token == null) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("uid", token.uid)
            .putString("access_token", token.token)
            .putLong("expires_in", token.expiresTime)
            .apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
