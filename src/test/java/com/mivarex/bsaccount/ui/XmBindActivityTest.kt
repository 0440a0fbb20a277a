/*
 * Tests the Xiaomi-binding screen as the check screen reaches it. bindScreen starts
 * CheckXmBoundSharkActivity, answers its Xiaomi sign-in with a code whose Xiaomi account has no
 * owner, and builds the XmBindActivity it asked for. handBack feeds the bind screen's result back
 * to the check screen so assertBack can check what it passes on. The server is then queried
 * through the repository to see whether the code ended up bound. The four cases cover binding to
 * the signed-in account, binding through one-tap login, a refused binding, and the skip and up
 * buttons.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.WithAccountServer
import accountserver.AccountServer
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.cmic.sso.sdk.view.LoginAuthActivity
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.started
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.texts
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.TestSupport
import com.mivarex.bsaccount.XiaomiAccountAddedTest.Companion.assertBack
import com.mivarex.bsaccount.XiaomiAccountAddedTest.Companion.xiaomiAnswers
import com.mivarex.bsaccount.data.CheckXmBoundReq
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.QuickPhoneReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.phone.QuickLoginActivitySimple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** XmBindActivity, reached from CheckXmBoundSharkActivity for a Xiaomi account bound to no account. */
@RunWith(RobolectricTestRunner::class)
class XmBindActivityTest : WithAccountServer() {
    /**
     * A getter, so the repository is looked up through Injection on each use rather than stored in
     * a field.
     */
    private val repo get() = Injection.provideAccountRepository(app)

    /**
     * Asks the server directly whether the Xiaomi account derived from this code has an owner.
     * blockingFirst waits for the answer.
     */
    private fun bound(code: String) = repo.checkXmBound(CheckXmBoundReq(code)).blockingFirst().data.isBind

    /** The check screen (started with this "from") finds the Xiaomi account of the code unbound and opens XmBindActivity. */
    private fun bindScreen(code: String, from: String = "setting"): Triple<ActivityController<CheckXmBoundSharkActivity>, Intent, XmBindActivity> {
        val check = Robolectric.buildActivity(CheckXmBoundSharkActivity::class.java,
            Intent(app, CheckXmBoundSharkActivity::class.java).putExtra("from", from)).setup()
        // Runs the main-looper tasks due within one second before the Xiaomi answer is supplied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        xiaomiAnswers(code)
        // The intent the check screen started is reused to build XmBindActivity, so the bind
        // screen gets the same extras, including the Xiaomi account.
        val request = TestSupport.awaitStarted(check.get(), XmBindActivity::class.java)
        return Triple(check, request, Robolectric.buildActivity(XmBindActivity::class.java, request).setup().get())
    }

    /** The system hands XmBindActivity's result to the check screen. */
    private fun handBack(check: ActivityController<CheckXmBoundSharkActivity>, request: Intent, bind: XmBindActivity) {
        // Robolectric does not pass results between activities. The test waits for the bind screen
        // to finish, then delivers its result code and intent to the check screen itself, matched
        // by the original request intent.
        TestSupport.idleUntil { bind.isFinishing }
        shadowOf(check.get()).receiveResult(request, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
    }

    @Test
    fun logInDirectlyBindsTheXiaomiAccountToTheLoggedInAccount() {
        TestSupport.login(server, "13800000911")
        val (check, request, bind) = bindScreen("xm-code-11")

        bind.findViewById<View>(R.id.tv_bind_shark).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The confirm dialog shows the phone number of the signed-in account.
        assertEquals("13800000911", dialog.findViewById<TextView>(R.id.tv_phone_number).text)
        dialog.findViewById<View>(R.id.tv_loggin_directly).performClick()

        handBack(check, request, bind)
        assertBack(check, Activity.RESULT_OK, true)
        assertTrue(bound("xm-code-11"))
    }

    @Test
    fun loggedOutBindsThroughAnotherAccountByOneTap() {
        // Creates the server account for 13800138000 through a carrier-token login before any
        // screen starts.
        repo.loginByQuickPhone(QuickPhoneReq("cmic-token-13800138000")).blockingFirst()
        // Gives the device an IMEI and grants READ_PHONE_STATE before the one-tap path runs.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("865000000000001")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val (check, request, bind) = bindScreen("xm-code-12")

        bind.findViewById<View>(R.id.tv_bind_shark).performClick()
        val prepare = started(PrepareLoginActivity::class.java)
        // The refused-bind test below expects the same req_type of 1 when the other-account choice
        // is taken.
        assertEquals(1, prepare.getIntExtra("req_type", 0))
        Robolectric.buildActivity(PrepareLoginActivity::class.java, prepare).setup()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        Robolectric.buildActivity(QuickLoginActivitySimple::class.java, started(QuickLoginActivitySimple::class.java)).setup()
        val page = Robolectric.buildActivity(LoginAuthActivity::class.java, started(LoginAuthActivity::class.java)).setup().get()
        page.p.isChecked = true
        texts(page).first { it.text == "Log in with this number" }.performClick()

        handBack(check, request, bind)
        assertBack(check, Activity.RESULT_OK, true)
        assertTrue(bound("xm-code-12"))
        // Afterwards the stored session belongs to the one-tap number, the account that now owns
        // the binding.
        assertEquals("13800138000", repo.getAccessToken()!!.profile!!.phoneNum)
    }

    @Test
    fun refusedBindShowsTheServerMessageAndAnotherAccountGoesToLogin() {
        val me = TestSupport.login(server, "13800000913")
        // Binds xm-code-13's Xiaomi account to this account first. Binding xm-code-14's Xiaomi
        // account as well then breaks the server's one-per-platform rule, and the server answers
        // 4012 with the message checked in the toast below.
        repo.bindThird(LoginViaThirdPartyReq(1, "xm-code-13"), me.sharkId, me.accessToken).blockingFirst()
        val (_, _, bind) = bindScreen("xm-code-14")
        bind.findViewById<View>(R.id.tv_bind_shark).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_loggin_directly).performClick()
        TestSupport.idleUntil { TestSupport.latestToast() == "this account is already bound to another xiaomi account" }
        // A refused binding leaves the screen open, so clicking again reopens the dialog.
        assertFalse(bind.isFinishing)

        bind.findViewById<View>(R.id.tv_bind_shark).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_loggin_other).performClick()
        assertEquals(1, started(PrepareLoginActivity::class.java).getIntExtra("req_type", 0))
    }

    @Test
    fun skipDuringProvisioningIsASuccessAndUpCancels() {
        // With from set to provision, the skip button is shown and skipping passes back RESULT_OK
        // with true. With the default setting it is hidden.
        val (provision, request, skip) = bindScreen("xm-code-15", "provision")
        assertEquals(View.VISIBLE, skip.findViewById<View>(R.id.tv_jump).visibility)
        skip.findViewById<View>(R.id.tv_jump).performClick()
        handBack(provision, request, skip)
        assertBack(provision, Activity.RESULT_OK, true)

        val (check, again, bind) = bindScreen("xm-code-15")
        assertEquals(View.GONE, bind.findViewById<View>(R.id.tv_jump).visibility)
        // Going up cancels, and RESULT_CANCELED reaches the check screen. The code stays unbound
        // afterwards, so the earlier skip did not bind it either.
        bind.onNavigateUp()
        handBack(check, again, bind)
        assertBack(check, Activity.RESULT_CANCELED, false)
        assertFalse(bound("xm-code-15"))
    }
}
