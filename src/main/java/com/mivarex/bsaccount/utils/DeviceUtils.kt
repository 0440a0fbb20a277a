package com.mivarex.bsaccount.utils

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.mivarex.bsaccount.ApplicationDelegate

object DeviceUtils {
    /**
     * The device's IMEI, or null when there is none or the app may not read it.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(): String? {
        return try {
            (ApplicationDelegate.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei
        } catch (e: SecurityException) {
            null
        }
    }
}
