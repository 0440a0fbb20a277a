/*
 * Tests the WeChat entry activity by building the intent the WeChat app would send with a SendAuth
 * response. fromWechat packs the response bundle together with the token, content, SDK version,
 * package and CHECK_SUM extras that the WeChat SDK checks before it hands the response on. The
 * activity must re-broadcast the auth result to its own package and finish; handedOn collects
 * those broadcasts. resetSingletons runs before each test because the application is new each
 * time, but static singletons are not.
 */
package com.mivarex.bsaccount

import android.content.Intent
import android.os.Bundle
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** The WeChat app answering an auth request: it starts wxapi.WXEntryActivity with the response, signed as its SDK checks. */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.resetSingletons()

    private fun fromWechat(resp: BaseResp): Intent {
        // The CHECK_SUM value below is computed from this same content string, SDK version and
        // package, so all three must match the extras added here.
        val content = "weixin://sendresp"
        return Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content)
            .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
            .putExtra(ConstantsAPI.CHECK_SUM, WxChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
    }

    /**
     * Only errCode varies between tests. The code, state and transaction are fixed, so the success
     * case can check that wx-code-1 is passed on.
     */
    private fun authResp(err: Int) = SendAuth.Resp().apply {
        errCode = err
        code = "wx-code-1"
        state = "state_wechat_oauth_app"
        transaction = PlatformUtils.TRANSACTION_WECHAT_AUTH
    }

    private fun handedOn() = shadowOf(app).broadcastIntents.filter { it.action == PlatformUtils.BROADCAST_ACTION_WECHAT_AUTH }

    @Test
    fun authResponseIsHandedOnAndTheScreenFinishes() {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, fromWechat(authResp(BaseResp.ErrCode.ERR_OK))).setup().get()

        val sent = handedOn().single()
        // The broadcast is limited to the app's own package.
        assertEquals(app.packageName, sent.`package`)
        assertTrue(sent.getBooleanExtra("success", false))
        assertEquals("wx-code-1", sent.getStringExtra("code"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedAuthReportsFailureAndIntentNotFromWechatIsRefused() {
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWechat(authResp(BaseResp.ErrCode.ERR_AUTH_DENIED))).setup()
        val denied = handedOn().single()
        assertFalse(denied.getBooleanExtra("success", true))
        // A denied response passes on no code, even though the Resp had one set.
        assertNull(denied.getStringExtra("code"))

        // Removing only the token extra must get the intent refused: the count stays at the single
        // broadcast from the denied case.
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWechat(authResp(BaseResp.ErrCode.ERR_OK)).apply { removeExtra(ConstantsAPI.Token.WX_TOKEN_KEY) }).setup()
        assertEquals(1, handedOn().size)
    }
}
