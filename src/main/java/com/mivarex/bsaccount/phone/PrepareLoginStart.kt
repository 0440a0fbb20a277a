package com.mivarex.bsaccount.phone

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.cmic.sso.sdk.auth.TokenListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PrepareLoginActivity's choice, run in its job: one-tap login needs READ_PHONE_STATE (asked for
 * here), the server's switch and a number from the carrier SDK; anything else ends on SMS login.
 */
internal suspend fun prepareLoginInitStart(activity: PrepareLoginActivity) {
    if (!withContext(Dispatchers.Main) { activity.requestPermission() }) activity.permissionResultChannel.receive()
    val quick = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
            activity.getNetOpenConfig() && activity.run { doRequestPhoneInfo(); getQuickPhoneInfo() }
    withContext(Dispatchers.Main) { if (quick) activity.jumpToQuickLogin() else activity.jumpToSimpleLogin() }
}

/** Hands the carrier SDK's answer to getQuickPhoneInfo: resultCode 103000 means it has the number. */
internal fun phoneInfoListener(activity: PrepareLoginActivity) = TokenListener { _, json ->
    GlobalScope.launch { activity.getQuickPhoneInfoResultChannel.send(json?.optString("resultCode") == "103000") }
}
