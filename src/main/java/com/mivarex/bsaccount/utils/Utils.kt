package com.mivarex.bsaccount.utils

import android.Manifest
import android.content.Context
import com.blankj.utilcode.util.PermissionUtils
import com.mivarex.bsaccount.ApplicationDelegate

/**
 * App-wide checks: whether the user has agreed to the user agreement, and whether the app may use the network.
 */
object Utils {
    private const val PREFS_NAME = "bsa_settings"
    private const val KEY_USER_AGREED = "user_agreed"

    fun isUserAgreed(): Boolean {
        return ApplicationDelegate.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_USER_AGREED, false)
    }

    fun setUserAgreed(agreed: Boolean) {
        ApplicationDelegate.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_USER_AGREED, agreed).apply()
    }

    fun isNetworkPermissionGranted(): Boolean {
        return PermissionUtils.isGranted(Manifest.permission.INTERNET)
    }
}
