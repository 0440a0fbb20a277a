/*
 * Tests BindSharkActivity, which binds a Xiaomi account to the account of a phone number confirmed
 * by SMS code. The Xiaomi side is the server's checkXmBound answer for a fixed code, and its
 * unionId is passed to the screen. start fills in the phone, requests the code and waits for the
 * countdown. bind enters a code and taps bind. assertBound then waits for the screen to finish
 * with bind_success and for the server to report the Xiaomi account bound. Logged out, a bind also
 * logs in; logged in, it only binds.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.WithAccountServer
import accountserver.AccountServer
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.TestSupport
import com.mivarex.bsaccount.data.CheckXmBoundReq
import com.mivarex.bsaccount.injection.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BindSharkActivityTest : WithAccountServer() {
    /**
     * A getter, so each use goes through Injection after the singleton reset of the current test.
     */
    private val repo get() = Injection.provideAccountRepository(app)

    // The Xiaomi account app's code, as the server sees it.
    private fun xiaomi() = repo.checkXmBound(CheckXmBoundReq("xm-auth-1")).blockingFirst().data

    private fun start(phone: String): BindSharkActivity {
        val intent = Intent(app, BindSharkActivity::class.java).putExtra("unionId", xiaomi().unionId).putExtra("nickName", "mi")
        return Robolectric.buildActivity(BindSharkActivity::class.java, intent).setup().get().apply {
            findViewById<EditText>(R.id.numbersET).setText(phone)
            findViewById<TextView>(R.id.reqSmsCodeTV).performClick()
            // Waiting for the countdown means the code was sent, so server.lastSmsCode has a
            // value.
            TestSupport.idleUntil { findViewById<View>(R.id.countdownHolderLL).visibility == View.VISIBLE }
        }
    }

    private fun BindSharkActivity.bind(code: String) {
        findViewById<EditText>(R.id.verificationCodeET).setText(code)
        findViewById<TextView>(R.id.tv_bind_shark).performClick()
    }

    private fun assertBound(activity: BindSharkActivity) {
        // The bind finishes asynchronously, and finishing is the screen's sign that it is done.
        TestSupport.idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("bind_success", false))
        // Checks the server's view as well, not only the screen's result.
        assertTrue(xiaomi().isBind)
    }

    @Test
    fun phoneAndCodeBindAndLogIn() {
        val activity = start("13800000002")

        activity.bind(server.lastSmsCode("13800000002")!!)

        assertBound(activity)
        assertTrue(repo.isLoggedIn())
        // The last broadcast is the login one, because the bind also logged the user in.
        assertEquals("com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun loggedInBindRefusesWrongCode() {
        TestSupport.login(server, "13800000003")
        val activity = start("13800000003")
        val code = server.lastSmsCode("13800000003")!!

        // The real code plus one, wrapped to six digits: 999999 becomes 000000.
        activity.bind("%06d".format((code.toInt() + 1) % 1_000_000))
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.invalid_verification_code) }
        // A refused code leaves the screen open, so the right code can be tried next.
        assertFalse(activity.isFinishing)
        activity.bind(code)

        assertBound(activity)
        // Already logged in, the last broadcast is ACCOUNT_BOUND instead of LOGIN_OK.
        assertEquals("com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND", shadowOf(app).broadcastIntents.last().action)

        // Started without a union id, the screen still opens.
        assertFalse(Robolectric.buildActivity(BindSharkActivity::class.java, Intent(app, BindSharkActivity::class.java)).setup().get().isFinishing)
    }
}
