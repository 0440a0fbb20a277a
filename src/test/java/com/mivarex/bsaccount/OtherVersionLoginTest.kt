/*
 * Checks which login screen each entry path ends on: the preparation step, the carrier one-tap
 * page and the third-party vendor path. Each is built in Robolectric, and the test follows the
 * chain of launches with started(), which waits for the next non-permission launch and asserts its
 * class. Carrier state is set through AuthnHelper.phoneNumber, device state through the shadow
 * TelephonyManager and granted permissions, and the server's quick-login switch through
 * server.quickLoginOpen. texts() walks a window's view tree so that buttons without ids can be
 * found by their label. Cancelled logins are recognised by the broadcast action held in cancelled.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cmic.sso.sdk.auth.AuthnHelper
import com.cmic.sso.sdk.view.LoginAuthActivity
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.phone.QuickLoginActivitySimple
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.ProfileInitActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OtherVersionLoginTest : WithAccountServer() {
    /**
     * Lazy, so the repository is fetched once per test instance, on first use.
     */
    private val repository by lazy { Injection.provideAccountRepository(app) }
    /**
     * Action of the broadcast expected when a login is abandoned. It is matched against the
     * application's recorded broadcasts.
     */
    private val cancelled = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED"

    companion object {
        /** The next activity started (waiting for it; permission requests left out), which must be of class cls. */
        fun started(cls: Class<out Activity>): Intent {
            // Each polling pass drains the launches recorded so far and stops at the first one
            // that is not a permission request. Skipped launches are consumed, and the assertion
            // then fails if the kept launch is not cls.
            var intent: Intent? = null
            TestSupport.idleUntil {
                // The sequence ends when nextStartedActivity returns null, so a pass that finds
                // nothing lets the idle loop continue.
                generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                    .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }?.also { intent = it } != null
            }
            assertEquals(cls.name, intent!!.component!!.className)
            return intent!!
        }

        /** Every TextView (buttons too) on the activity's window. */
        fun texts(activity: Activity): List<TextView> {
            // Depth-first: a ViewGroup contributes only its children's results, and a leaf is kept
            // only if it is a TextView, so Buttons are included.
            fun walk(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
            return walk(activity.window.decorView)
        }
    }

    /**
     * Each call builds a fresh PrepareLoginActivity, so several calls in one test each make their
     * own launch for started() to read.
     */
    private fun prepare() = Robolectric.buildActivity(PrepareLoginActivity::class.java, Intent(app, PrepareLoginActivity::class.java)).setup().get()

    /**
     * The defaults (req_type 0, empty unionId) give the plain login case. The tests pass 2 and "u"
     * to reach the bind case. The carrier page is built from whatever launch the host makes.
     */
    private fun quick(reqType: Int = 0, unionId: String = ""): Pair<QuickLoginActivitySimple, LoginAuthActivity> {
        val intent = Intent(app, QuickLoginActivitySimple::class.java).putExtra("req_type", reqType).putExtra("unionId", unionId).putExtra("platform", 3)
        val activity = Robolectric.buildActivity(QuickLoginActivitySimple::class.java, intent).setup().get()
        return activity to Robolectric.buildActivity(LoginAuthActivity::class.java, started(LoginAuthActivity::class.java)).setup().get()
    }

    @Test
    fun unboundThirdPartyLoginOnTheOneTapPageBindsThePhoneByOneTap() {
        // The package is installed in the shadow PackageManager before the page is built. The page
        // is then expected to list exactly one vendor row.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        val intent = Intent(app, QuickLoginActivitySimple::class.java).putExtra("bsapi_authcmd_req_third_vendors", "qq")
        Robolectric.buildActivity(QuickLoginActivitySimple::class.java, intent).setup()
        val page = Robolectric.buildActivity(LoginAuthActivity::class.java, started(LoginAuthActivity::class.java)).setup().get()
        page.p.isChecked = true
        TestSupport.idleUntil { page.findViewById<RecyclerView>(R.id.thirdVendorsRV).childCount == 1 }
        page.findViewById<RecyclerView>(R.id.thirdVendorsRV).getChildAt(0).performClick()

        // Tapping that vendor opens a second carrier page, which must show the masked carrier
        // number and a "Link this number" button.
        val bindPage = Robolectric.buildActivity(LoginAuthActivity::class.java, started(LoginAuthActivity::class.java)).setup().get()
        assertTrue(texts(bindPage).any { it.text == "138****8000" })
        bindPage.p.isChecked = true
        texts(bindPage).first { it.text == "Link this number" }.performClick()

        started(ProfileInitActivity::class.java)
        // Linking stores the carrier number in the saved profile. A later third-party login with
        // the same code then reports the account as bound.
        assertEquals("13800138000", repository.getAccessToken()!!.profile!!.phoneNum)
        assertTrue(repository.loginViaThird(LoginViaThirdPartyReq(3, "qq-code-qq_user_1", null)).blockingFirst().data.isBind)
    }

    @Test
    fun otherNumberGoesToSmsLoginOrInBindModeToLinkPhone() {
        val (login, page) = quick()
        // In the plain case, "other number" moves to SMS login and finishes the host.
        page.findViewById<TextView>(R.id.btn_login_by_code).performClick()
        started(SimpleLoginActivity::class.java)
        assertTrue(login.isFinishing)

        val (binding, bindPage) = quick(2, "u")
        // In the bind case, it opens LinkPhoneActivity and leaves the host running.
        bindPage.findViewById<TextView>(R.id.btn_login_by_code).performClick()
        started(LinkPhoneActivity::class.java)
        assertFalse(binding.isFinishing)
    }

    @Test
    fun carrierCancelEndsTheLoginAndNoNumberGoesToSmsLogin() {
        val (login, page) = quick()
        // Backing out of the carrier page ends the whole login and sends the cancel broadcast.
        page.onBackPressed()
        assertTrue(login.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == cancelled })

        // With no carrier number, the host skips the page, goes straight to SMS login and
        // finishes.
        AuthnHelper.phoneNumber = null
        val noSim = Robolectric.buildActivity(QuickLoginActivitySimple::class.java, Intent(app, QuickLoginActivitySimple::class.java)).setup().get()
        started(SimpleLoginActivity::class.java)
        assertTrue(noSim.isFinishing)
    }

    @Test
    fun refusingTheAgreementCancelsTheLogin() {
        val activity = prepare()

        // Declining the agreement dialog finishes the activity and sends the cancel broadcast. It
        // also leaves the agreement unrecorded.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_cancel).performClick()

        TestSupport.idleUntil { activity.isFinishing }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == cancelled })
        assertFalse(Utils.isUserAgreed())
    }

    @Test
    fun withoutImeiOrPhonePermissionTheLoginIsBySms() {
        // Agreement is set, but no IMEI is set on the shadow telephony service, so preparation
        // goes straight to SMS login.
        Utils.setUserAgreed(true)
        prepare()
        started(SimpleLoginActivity::class.java)

        // With an IMEI present, preparation asks for READ_PHONE_STATE. The test answers with a
        // denial and expects SMS login.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("865000000000001")
        val activity = prepare()
        TestSupport.idleUntil { shadowOf(activity).lastRequestedPermission != null }
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        started(SimpleLoginActivity::class.java)
    }

    @Test
    fun noCarrierNumberOrServerSwitchOffGoesToSmsLoginAndTheSwitchIsKept() {
        // Agreement, IMEI and permission are all in place, so only the carrier number and the
        // server switch decide the outcome below.
        Utils.setUserAgreed(true)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("865000000000001")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        AuthnHelper.phoneNumber = null
        prepare()
        started(SimpleLoginActivity::class.java)

        AuthnHelper.phoneNumber = "13800138000"
        server.quickLoginOpen = false
        prepare()
        started(SimpleLoginActivity::class.java)
        // Turning the server switch back on does not change the result: the next preparation still
        // lands on SMS login, as the test name's "switch is kept" requires.
        server.quickLoginOpen = true
        prepare()
        started(SimpleLoginActivity::class.java)
    }
}
