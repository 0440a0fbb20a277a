/*
 * Exercises linked third-party accounts through SnsListActivity, AccountBindActivity and
 * XiaomiBoundDetailActivity against the test server. The first test binds platform 1 through the
 * OAuth broadcast round trip, opens its detail screen and unbinds it, checking that the list
 * labels follow each change. The second test binds platforms 2, 3 and 4 from AccountBindActivity
 * and shows that a user already bound to another account is refused. Results are checked both on
 * screen and through getAccountBindList on the server. The tests change the static nextUser fields
 * of Tencent and SsoHandler, and tearDown sets them back.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.AccountBindActivity
import com.mivarex.bsaccount.ui.SnsListActivity
import com.mivarex.bsaccount.ui.XiaomiBoundDetailActivity
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Linked accounts (SnsListActivity, AccountBindActivity, XiaomiBoundDetailActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountsTest : WithAccountServer() {
    /**
     * This is a getter, so each use asks Injection again instead of holding one instance.
     */
    private val repo get() = Injection.provideAccountRepository(app)

    @After
    fun tearDown() {
        Tencent.nextUser = "qq_user_1"
        SsoHandler.nextUser = "weibo_user_1"
    }

    private fun label(list: SnsListActivity, id: Int) = list.findViewById<TextView>(id).text.toString()

    /**
     * Returns the binds the server holds for one login, read synchronously.
     */
    private fun binds(who: LoginResult) = repo.getAccountBindList(who.sharkId, who.accessToken).blockingFirst().data.binds

    /**
     * BIND_PLATFORM selects the platform the bind screen works for; these tests use 2, 3 and 4.
     */
    private fun bindScreen(platform: Int) = Robolectric.buildActivity(AccountBindActivity::class.java,
        Intent(app, AccountBindActivity::class.java).putExtra("BIND_PLATFORM", platform)).setup().get()

    @Test
    fun listBindsXiaomiShowsItAndUnbindsIt() {
        val me = TestSupport.login(server, "13800000621")
        // Platform 3 is bound through the repository first, so the list opens with one connected
        // row.
        repo.bindThird(LoginViaThirdPartyReq(3, "qq-code-q1"), me.sharkId, me.accessToken).blockingFirst()
        val connected = app.getString(R.string.connected)
        val notConnected = app.getString(R.string.not_connected)
        val list = Robolectric.buildActivity(SnsListActivity::class.java).setup().get()
        // The labels are filled in after a server reply. The test therefore waits for the bound
        // row before checking that the other three read not connected.
        TestSupport.idleUntil { label(list, R.id.tv_qq_connect) == connected }
        assertEquals(List(3) { notConnected }, listOf(R.id.tv_xiaomi_connect, R.id.tv_wechchat_connect, R.id.tv_weibo_connect).map { label(list, it) })
        // The list takes bind changes from this app alone.
        assertTrue(shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(Constants.BROADCAST_ACTION_BIND_ACCOUNT_CHANGE) }
            .flags and ContextCompat.RECEIVER_NOT_EXPORTED != 0)

        // Tapping the unbound platform 1 row opens AccountBindActivity.
        list.findViewById<View>(R.id.ll_xiaomi).performClick()
        val bind = Robolectric.buildActivity(AccountBindActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        bind.findViewById<View>(R.id.btn_bind).performClick()
        // The Xiaomi account app is asked for a code and answers with its broadcast.
        val ask = shadowOf(bind).nextStartedActivity
        assertEquals(Constants.ACTION_REQ_XIAOMI_OAUTH, ask.action)
        // The reply is matched to the request by echoing its REQ_REQUEST_TAG, and the result
        // bundle carries success and the code.
        app.sendBroadcast(Intent(Constants.RES_ACTION_BROADCAST_OAUTH).putExtra(Constants.REQ_REQUEST_TAG, ask.getStringExtra(Constants.REQ_REQUEST_TAG))
            .putExtra(Constants.RES_XIAOMI_KEY_RESULT, Bundle().apply { putBoolean("success", true); putString("code", "xm-code-x1") }))
        // A successful bind closes the screen and shows bind_success. The list, still open,
        // updates through its bind-change receiver.
        TestSupport.idleUntil { bind.isFinishing }
        assertEquals(app.getString(R.string.bind_success), TestSupport.latestToast())
        assertEquals(connected, label(list, R.id.tv_xiaomi_connect))
        val xiaomi = binds(me).single { it.platform == 1 }

        // After binding, the bind screen has started the detail screen, and the nickname shown
        // there must match the bind the server recorded.
        val detail = Robolectric.buildActivity(XiaomiBoundDetailActivity::class.java, shadowOf(bind).nextStartedActivity).setup().get()
        assertEquals(xiaomi.nickName, detail.findViewById<TextView>(R.id.tv_nickname_xiaomi).text.toString())
        detail.findViewById<View>(R.id.btn_unbind).performClick()
        // Unbinding asks for confirmation in a dialog first.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        TestSupport.idleUntil { detail.isFinishing && label(list, R.id.tv_xiaomi_connect) == notConnected }
        // Only the platform 3 bind remains on the server.
        assertEquals(listOf(3), binds(me).map { it.platform })

        // Row taps now depend on bind state: the unbound row opens the bind screen, and the ll_qq
        // row, which is bound, opens XiaomiBoundDetailActivity.
        list.findViewById<View>(R.id.ll_xiaomi).performClick()
        assertEquals(AccountBindActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        list.findViewById<View>(R.id.ll_qq).performClick()
        assertEquals(XiaomiBoundDetailActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun wechatQqAndWeiboSignInAndBindAndAnAccountBoundElsewhereIsRefused() {
        // Both packages are installed with a signature before any bind starts.
        listOf("com.tencent.mm", "com.tencent.mobileqq").forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = it
            signatures = arrayOf(Signature("00"))
        }) }
        val other = TestSupport.login(server, "13800000622")
        // Another account takes the platform 3 bind with the "taken" code, so the later attempt as
        // user "taken" collides with it.
        repo.bindThird(LoginViaThirdPartyReq(3, "qq-code-taken"), other.sharkId, other.accessToken).blockingFirst()
        val me = TestSupport.login(server, "13800000623")

        // WeChat answers through its entry activity, which hands the code on in the wechat broadcast.
        val wechat = bindScreen(2)
        wechat.findViewById<View>(R.id.btn_bind).performClick()
        // The response goes straight to handleWechatResp, marked with TRANSACTION_WECHAT_AUTH and
        // carrying the code.
        PlatformUtils.getInstance(app).handleWechatResp(SendAuth.Resp().apply {
            transaction = PlatformUtils.TRANSACTION_WECHAT_AUTH
            code = "wx-code-w1"
        })
        TestSupport.idleUntil { wechat.isFinishing }

        // The first attempt, as "taken", fails with the server's message and leaves the screen
        // open. The second attempt, with a new user, completes on the same screen.
        Tencent.nextUser = "taken"
        val qq = bindScreen(3)
        qq.findViewById<View>(R.id.btn_bind).performClick()
        TestSupport.idleUntil { TestSupport.latestToast() == "third-party account already bound to another account" }
        Tencent.nextUser = "q2"
        qq.findViewById<View>(R.id.btn_bind).performClick()
        TestSupport.idleUntil { qq.isFinishing }

        SsoHandler.nextUser = "w2"
        val weibo = bindScreen(4)
        weibo.findViewById<View>(R.id.btn_bind).performClick()
        TestSupport.idleUntil { weibo.isFinishing }

        // All three binds landed on this account in the listed order, and the other account still
        // holds only its own.
        assertEquals(listOf(2, 3, 4), binds(me).map { it.platform })
        assertEquals(listOf(3), binds(other).map { it.platform })
    }
}
