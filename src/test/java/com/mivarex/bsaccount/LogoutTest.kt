/*
 * Drives the logout flow from the account home to LogoutActivity under Robolectric. Each test logs
 * a phone number in on the test account server, opens the home, taps its logout button and builds
 * LogoutActivity from the intent the home started for a result. The SMS code is requested and
 * typed on that screen. Outcomes are checked through the repository against the server, the local
 * AccountManager and token store, and the recorded broadcasts. returnToHome then hands the logout
 * screen's result back to the home, and the home's finishing state shows what that result made it
 * do.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.AccountManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mivarex.bsaccount.data.AccessTokenRefreshReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.LogoutActivity
import com.mivarex.bsaccount.ui.UserInformationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Log out (LogoutActivity from the account home's button) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest : WithAccountServer() {
    /**
     * A getter, not a stored value, so each use asks Injection for the repository again.
     */
    private val repo get() = Injection.provideAccountRepository(app)
    private lateinit var home: UserInformationActivity
    private lateinit var logout: LogoutActivity

    /** Opens the home logged in as [phone] and taps its logout button; returns the request it made. */
    private fun openLogout(phone: String) = TestSupport.login(server, phone).let {
        // The login runs first through let, so the home is built with a stored session and shows
        // the logout button for that account.
        home = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btn_logout).performClick()
        // The home must have started the logout screen for a result. Its intent, extras included,
        // is reused to build LogoutActivity and kept so returnToHome can answer the same request.
        val request = shadowOf(home).nextStartedActivityForResult
        logout = Robolectric.buildActivity(LogoutActivity::class.java, request.intent).setup().get()
        request
    }

    /**
     * Idles until the newest toast equals expectedToast, so each outcome of a code request is told
     * apart by its toast alone.
     */
    private fun requestCode(expectedToast: Int) {
        logout.findViewById<View>(R.id.reqSmsCodeTV).performClick()
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(expectedToast) }
    }

    /**
     * Delivers the logout screen's result code and data to the home's onActivityResult for the
     * original request, as the framework would when the screen finishes.
     */
    private fun returnToHome(request: org.robolectric.shadows.ShadowActivity.IntentForResult) =
        shadowOf(home).receiveResult(request.intent, shadowOf(logout).resultCode, shadowOf(logout).resultIntent)

    @Test
    fun logoutWithTheSmsCodeEndsTheSessionAndClosesTheHome() {
        val request = openLogout("13800000631")
        // Taken before logging out, so the old access and refresh tokens can be replayed against
        // the server afterwards.
        val me = repo.getAccessToken()!!
        assertEquals(app.getString(R.string.cellphone_number, "13800000631"), logout.findViewById<TextView>(R.id.tv_user_id).text.toString())

        requestCode(R.string.verification_code_sent)
        assertEquals(View.VISIBLE, logout.findViewById<View>(R.id.countdownHolderLL).visibility)
        // The logout button stays disabled until a code is typed, and typing enables it.
        assertFalse(logout.findViewById<View>(R.id.logoutBtn).isEnabled)
        logout.findViewById<EditText>(R.id.numbersET).setText(server.lastSmsCode("13800000631"))
        assertTrue(logout.findViewById<View>(R.id.logoutBtn).isEnabled)
        logout.findViewById<View>(R.id.logoutBtn).performClick()
        TestSupport.idleUntil { logout.isFinishing }

        // Both stale tokens must now be refused with these server codes, and the local account,
        // token and logout broadcast must all reflect the ended session.
        assertEquals(3001, repo.getAccountBindList(me.sharkId, me.accessToken).blockingFirst().code)
        assertEquals(3011, repo.refreshAccessToken(AccessTokenRefreshReq(me.refreshToken), null).blockingFirst().code)
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.mivarex").size)
        assertNull(repo.getAccessToken())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGOUT })
        returnToHome(request)
        assertTrue(home.isFinishing)
    }

    @Test
    fun codeLimitsAndAWrongCodeAreToldAndBackCancels() {
        val request = openLogout("13800000632")
        repeat(6) { repo.requestVerificationCode(VerificationCodeReq(86, "13800000632")).blockingFirst() }
        requestCode(R.string.code_two_time) // the login's code, six more, and this one: 8 today
        // Guarantees a code different from the one sent: if the sent code is 123456 it types
        // 654321, otherwise 123456.
        val wrong = if (server.lastSmsCode("13800000632") == "123456") "654321" else "123456"
        logout.findViewById<EditText>(R.id.numbersET).setText(wrong)
        logout.findViewById<View>(R.id.logoutBtn).performClick()
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.invalid_verification_code) }
        assertFalse(logout.isFinishing)

        // Two more requests raise the day's count from 8 to 10, so the screen's next request is
        // refused with too_many_req.
        repeat(2) { repo.requestVerificationCode(VerificationCodeReq(86, "13800000632")).blockingFirst() }
        // Idling 61 seconds lets the countdown started by the previous request run out, which
        // re-enables the request view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(logout.findViewById<View>(R.id.reqSmsCodeTV).isEnabled)
        requestCode(R.string.too_many_req)

        // Backing out finishes the logout screen without logging out, so after its result the home
        // stays open and the account remains.
        logout.onBackPressed()
        assertTrue(logout.isFinishing)
        returnToHome(request)
        assertFalse(home.isFinishing)
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.mivarex").size)
    }
}
