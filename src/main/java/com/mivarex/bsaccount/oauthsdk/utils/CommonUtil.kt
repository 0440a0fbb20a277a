package com.mivarex.bsaccount.oauthsdk.utils

import android.content.Context
import android.content.pm.PackageManager

object CommonUtil {
    /**
     * True when the package is installed on the device.
     */
    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
