/*
 * Tests the real-name ID check screen against the in-process account server. After a login in
 * setUp, each test starts the activity with a binder callback in its extras, fills the name and ID
 * fields and presses verify. Each call on the callback is recorded as a string in calls. A test
 * can therefore check both the activity's own result and what the calling app was told.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.WithAccountServer
import accountserver.AccountServer
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.mivarex.bsaccount.IAccountAuthResponse
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealNameVerifyActivityTest : WithAccountServer() {
    // The calling app's callback, handed over as the "auth_response" binder.
    private val calls = mutableListOf<String>()
    /**
     * Each callback adds one line. onResult keeps only the birthday entry of the bundle, and
     * onError keeps the code and the message.
     */
    private val response = object : IAccountAuthResponse.Stub() {
        override fun onResult(result: Bundle) { calls.add("result ${result.getString("birthday")}") }
        override fun onError(code: Int, message: String) { calls.add("error $code $message") }
    }

    @Before
    fun setUp() {
        // The server's certification endpoint requires a signed-in session, so each test logs in
        // first.
        TestSupport.login(server, "13800000001")
    }

    private fun start(): RealNameVerifyActivity {
        // The callback goes in as a binder extra, so the activity calls this stub object directly,
        // in the same process.
        val intent = Intent(app, RealNameVerifyActivity::class.java).putExtras(Bundle().apply { putBinder("auth_response", response) })
        return Robolectric.buildActivity(RealNameVerifyActivity::class.java, intent).setup().get()
    }

    private fun RealNameVerifyActivity.submit(name: String, id: String) {
        findViewById<EditText>(R.id.et_name).setText(name)
        findViewById<EditText>(R.id.et_id_card).setText(id)
        findViewById<Button>(R.id.btn_verify_now).performClick()
    }

    @Test
    fun verifiedIdSendsBirthdayBack() {
        val activity = start()

        // The name is padded with spaces and the ID ends in X. The server takes characters 7 to 14
        // of the ID, 19491231, as the birthday and sends back 1949-12-31.
        activity.submit(" Li Lei ", "11010519491231002X")

        // The check goes through a network call, so the test idles until the activity finishes.
        TestSupport.idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("1949-12-31", shadowOf(activity).resultIntent.getStringExtra("birthday"))
        assertEquals(listOf("result 1949-12-31"), calls)
    }

    @Test
    fun invalidIdIsRefusedThenCancelReportsError() {
        val activity = start()

        activity.submit("Li Lei", "")
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.enter_verify_info_please) }
        // Sixteen digits is two short of the 17 digits plus check character the server's pattern
        // needs, and it gives the format toast.
        activity.submit("Li Lei", "1101051949123100")
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.id_number_format_wrong) }
        // Right format, wrong check digit: the server refuses it.
        activity.submit("Li Lei", "110105194912310021")
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.real_name_verify_not_passed) }
        // The refused number turns red and the screen stays open for another try.
        assertEquals(app.getColor(R.color.red_ff0020), activity.findViewById<EditText>(R.id.et_id_card).currentTextColor)
        assertFalse(activity.isFinishing)

        activity.findViewById<Button>(R.id.btn_verify_cancel).performClick()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Cancel reports code -1 with the message "user cancel" to the callback, and onResult is
        // never called in this test.
        assertEquals(listOf("error -1 user cancel"), calls)
    }
}
