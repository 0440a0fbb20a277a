/*
 * Tests what follows when the system reports an added account: a check screen is started that asks
 * the Xiaomi account app for a code and checks the server for that account's binding. The test
 * sends the system broadcast itself and builds CheckXmBoundSharkActivity from the recorded start.
 * It then answers each code request through xiaomiAnswers. Depending on the answer and on the
 * server's bind data, the screen logs in through the bound account, ends at once, opens
 * XmBindActivity for a result, or ends cancelled or unbound. Other test classes reuse the
 * companion helpers.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.started
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.CheckXmBoundSharkActivity
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.ui.XmBindActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A Xiaomi account added on the device: the test plays the system and the Xiaomi account app. */
@RunWith(RobolectricTestRunner::class)
class XiaomiAccountAddedTest : WithAccountServer() {
    /**
     * A getter, so each use goes through Injection after the singleton reset of the current test.
     */
    private val repo get() = Injection.provideAccountRepository(app)

    companion object {
        /** The Xiaomi account app: takes the next code request and answers it with its broadcast (no code: failed). */
        fun xiaomiAnswers(code: String?, userCancel: Boolean = false) {
            val app = RuntimeEnvironment.getApplication()
            var request: Intent? = null
            // Polls until an activity start is recorded; nextStartedActivity pops it, so it is
            // kept in request as soon as it appears.
            TestSupport.idleUntil { shadowOf(app).nextStartedActivity?.also { request = it } != null }
            assertEquals(Constants.ACTION_REQ_XIAOMI_OAUTH, request!!.action)
            // success is true only when a code is given; user_cancel marks a failed answer as the
            // user's cancel.
            val result = Bundle().apply { putBoolean("success", code != null); putString("code", code); putBoolean("user_cancel", userCancel) }
            app.sendBroadcast(Intent(Constants.RES_ACTION_BROADCAST_OAUTH)
                .putExtra("request_tag", request!!.getStringExtra("request_tag")).putExtra(Constants.RES_XIAOMI_KEY_RESULT, result))
        }

        /** The check screen XiaomiAccountChangedReceiver started, running. */
        fun checkScreen(): ActivityController<CheckXmBoundSharkActivity> =
            Robolectric.buildActivity(CheckXmBoundSharkActivity::class.java, started(CheckXmBoundSharkActivity::class.java)).setup()

        /** The check screen ended with this result; then the system destroys it. */
        fun assertBack(check: ActivityController<out Activity>, resultCode: Int, bindSuccess: Boolean) {
            TestSupport.idleUntil { check.get().isFinishing }
            assertEquals(resultCode, shadowOf(check.get()).resultCode)
            // The default is the opposite of the expected value, so a missing bind_success extra
            // fails the check.
            assertEquals(bindSuccess, shadowOf(check.get()).resultIntent.getBooleanExtra("bind_success", !bindSuccess))
            check.destroy()
        }
    }

    /** The system's broadcast after an account change (type 2: added). */
    private fun accountChanged(type: Int = 2, action: String = "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED") {
        // Idling the main looper delivers the broadcast to receivers before the test looks for
        // started activities.
        app.sendBroadcast(Intent(action).putExtra("extra_update_type", type))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An account on the server with the Xiaomi account of this code bound to it. */
    private fun boundAccount(phone: String, code: String): LoginResult {
        val owner = TestSupport.login(server, phone)
        // Binds through the repository as the owner, so the server links the Xiaomi account of
        // this code to that account.
        repo.bindThird(LoginViaThirdPartyReq(1, code), owner.sharkId, owner.accessToken).blockingFirst()
        return owner
    }

    @Test
    fun addedXiaomiAccountBoundToAnAccountLogsInThroughIt() {
        val owner = boundAccount("13800000901", "xm-code-1")
        // Logging out leaves the binding on the server but no local session, so the check screen
        // has to log in.
        repo.logout().blockingFirst()

        accountChanged()
        val check = checkScreen()
        xiaomiAnswers("xm-code-1")
        // The second answer waits for a second code request, so this logged-out path must ask the
        // Xiaomi account app twice.
        xiaomiAnswers("xm-code-1")

        assertBack(check, Activity.RESULT_OK, true)
        // The stored token now belongs to the account the Xiaomi account was bound to.
        assertEquals(owner.sharkId, repo.getAccessToken()!!.sharkId)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK" })
    }

    @Test
    fun boundWhileLoggedInEndsAtOnceNotBoundGoesToXmBind() {
        val owner = boundAccount("13800000902", "xm-code-3")
        accountChanged()
        val bound = checkScreen()
        xiaomiAnswers("xm-code-3")
        assertBack(bound, Activity.RESULT_OK, true)
        // Already bound to the signed-in account: nothing else starts and the stored token is
        // unchanged.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(owner.accessToken, repo.getAccessToken()!!.accessToken)

        accountChanged()
        val check = checkScreen().get()
        // xm-code-2 was never bound, so the screen starts XmBindActivity for a result instead of
        // finishing.
        xiaomiAnswers("xm-code-2")
        val bind = TestSupport.awaitStartedForResult(check, XmBindActivity::class.java.name)
        assertEquals(CheckXmBoundSharkActivity.REQUEST_CODE_BIND_XM, bind.requestCode)
        assertEquals("setting", bind.intent.getStringExtra("from"))
        assertTrue(bind.intent.getStringExtra("nickName")!!.startsWith("xiaomi_"))
        // The screen stays open while it waits for that result.
        assertFalse(check.isFinishing)
    }

    @Test
    fun noCodeEndsCancelledOnUserCancelElseUnbound() {
        accountChanged()
        val cancelled = checkScreen()
        // With no code, user_cancel decides the ending: RESULT_CANCELED when set, RESULT_OK with
        // bind_success false when not.
        xiaomiAnswers(null, userCancel = true)
        assertBack(cancelled, Activity.RESULT_CANCELED, false)

        accountChanged()
        val failed = checkScreen()
        xiaomiAnswers(null)
        assertBack(failed, Activity.RESULT_OK, false)
    }

    @Test
    fun nothingStartsWhileAXiaomiSignInLinkPhoneOrCheckRunsOrForOtherChanges() {
        // A change of type 1 and the LOGIN_ACCOUNTS_CHANGED action must both be ignored.
        accountChanged(1)
        accountChanged(2, "android.accounts.LOGIN_ACCOUNTS_CHANGED")
        // A change is also ignored while the Xiaomi sign-in flag is set or LinkPhoneActivity is
        // alive; each is undone before the next case.
        SimpleLoginActivity.inMiAuthStep = true
        accountChanged()
        SimpleLoginActivity.inMiAuthStep = false
        val link = Robolectric.buildActivity(LinkPhoneActivity::class.java).setup()
        accountChanged()
        link.destroy()
        assertNull(shadowOf(app).nextStartedActivity)

        accountChanged()
        // With a check screen already running, a further change must start nothing: the only start
        // recorded is that screen's own code request.
        checkScreen()
        accountChanged()
        assertEquals(Constants.ACTION_REQ_XIAOMI_OAUTH, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
