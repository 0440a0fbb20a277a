/*
 * Tests the cancellation page that checks the phone by SMS code before the next steps. The page
 * requests the code and loads the signed-in devices by itself. start waits for both, taking the
 * visible countdown as the sign that the code was sent and reading the private devicesList by
 * reflection. next enters a code, taps next, and returns the started intent, or null when only a
 * toast appeared. With one device a right code goes straight to the reasons page; with more it
 * goes through the risk page first, and the code is carried along.
 */
package com.mivarex.bsaccount.cancel

import com.mivarex.bsaccount.WithAccountServer
import accountserver.AccountServer
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.TestSupport
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.utils.ReflectionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckPhoneInCancelActivityTest : WithAccountServer() {

    // Opens the page; it asks for the SMS code and the signed-in devices itself.
    private fun start() = Robolectric.buildActivity(CheckPhoneInCancelActivity::class.java).setup().get().apply {
        // Waiting on both keeps the tests from tapping next before the code is sent or the device
        // list is filled.
        TestSupport.idleUntil { findViewById<View>(R.id.countdownHolderLL).visibility == View.VISIBLE &&
            (ReflectionUtils.getFieldValue(this, "devicesList") as List<*>).isNotEmpty() }
    }

    private fun CheckPhoneInCancelActivity.next(code: String): Intent? {
        // The reset makes shownToastCount count only this tap's toasts, so the wait below ends on
        // a new toast and not an earlier one.
        ShadowToast.reset()
        findViewById<EditText>(R.id.verificationCodeET_code).setText(code)
        findViewById<Button>(R.id.btn_next_step).performClick()
        TestSupport.idleUntil { shadowOf(this).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun checkedCodeOnOneDeviceGoesToReasons() {
        TestSupport.login(server, "13800000004")
        val activity = start()
        assertTrue(activity.findViewById<TextView>(R.id.tv_please_input_phone).text.contains("13800000004"))
        val code = server.lastSmsCode("13800000004")!!

        val next = activity.next(code)!!

        assertEquals(AccountCancelReasonActivity::class.java.name, next.component!!.className)
        assertEquals(code, next.getStringExtra("verify_code"))
        // After one login the device list holds this device's model as its only entry.
        assertEquals(listOf(Build.MODEL), next.getStringArrayListExtra("devices"))
    }

    @Test
    fun wrongCodeIsRefusedAndSeveralDevicesGoThroughRisks() {
        TestSupport.login(server, "13800000005")
        // A second device id plus a second login leave two signed-in devices, as the size check
        // below expects.
        BsAccount(app).getInstance().addDeviceID("second-device")
        TestSupport.login(server, "13800000005")
        val activity = start()
        val code = server.lastSmsCode("13800000005")!!

        assertNull(activity.next(""))
        assertEquals(app.getString(R.string.write_verification_code), TestSupport.latestToast())
        // The real code plus one, wrapped to six digits: 123456 becomes 123457, and 999999 becomes
        // 000000.
        assertNull(activity.next("%06d".format((code.toInt() + 1) % 1_000_000)))
        assertEquals(app.getString(R.string.invalid_verification_code), TestSupport.latestToast())
        val risk = activity.next(code)!!

        assertEquals(AccountCancelRiskActivity::class.java.name, risk.component!!.className)
        assertEquals(2, risk.getStringArrayListExtra("devices")!!.size)
        // The risk page is built from the exact intent it was sent, so the code it hands to the
        // reasons page comes from those extras.
        val riskPage = Robolectric.buildActivity(AccountCancelRiskActivity::class.java, risk).setup().get()
        riskPage.findViewById<Button>(R.id.btn_next_step).performClick()
        val reasons = shadowOf(riskPage).nextStartedActivity
        assertEquals(AccountCancelReasonActivity::class.java.name, reasons.component!!.className)
        assertEquals(code, reasons.getStringExtra("verify_code"))
    }
}
