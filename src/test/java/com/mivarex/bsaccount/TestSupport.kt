package com.mivarex.bsaccount

import android.os.Looper
import com.cmic.sso.sdk.auth.AuthnHelper
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.database.AppDatabase
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import org.robolectric.Shadows.shadowOf

/**
 * Test helpers: the app keeps process-wide singletons that Robolectric's fresh application per test does not reset.
 */
object TestSupport {
    fun resetSingletons() {
        listOf(AppDatabase::class.java to "INSTANCE", BSAccountRepository::class.java to "instance",
            BSAccountRemoteDateSource::class.java to "instance", BSAccountLocalDataSource::class.java to "instance",
            PlatformUtils::class.java to "instance").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ApplicationDelegate.activityList.clear()
        PrepareLoginActivity::class.java.getDeclaredField("netOpenConfigCache").apply { isAccessible = true }.setBoolean(null, false)
        AuthnHelper.phoneNumber = "13800138000"
    }

    /** Runs the main looper until the condition holds (work on Rx io threads lands there). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }
}
