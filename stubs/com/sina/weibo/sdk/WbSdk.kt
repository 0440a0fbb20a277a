// Stand-in for the Weibo SDK 4.x's WbSdk (not the real SDK): keeps the AuthInfo and tells whether
// the Weibo app (com.sina.weibo) is installed.
@file:Suppress("UNUSED_PARAMETER")

package com.sina.weibo.sdk

import android.content.Context
import android.content.pm.PackageManager
import com.sina.weibo.sdk.auth.AuthInfo

object WbSdk {
    var authInfo: AuthInfo? = null
        private set

    @JvmStatic
    fun install(context: Context, authInfo: AuthInfo) {
        this.authInfo = authInfo
    }

    @JvmStatic
    fun isWbInstall(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.sina.weibo", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
