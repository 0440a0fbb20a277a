/*
 * Sends broadcasts to EntryActivity.EntryReceiver as the SDK in another app would, then checks the
 * effects through the repository and AccountManager. A registration intent carries a command URI,
 * a content type, an SDK version, the caller's package and a checksum that ChecksumGenerator
 * computes over the content, version and package. In these tests only the complete, correctly
 * signed intent leads to a stored RegApp. The logout action removes the account and the token,
 * sends the logout broadcast and records one analytics event.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.AccountManager
import android.content.Intent
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.data.RegApp
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator
import com.mivarex.bsaccount.stub.EntryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's broadcasts to EntryActivity$EntryReceiver: app registration and logout, sent as another app would. */
@RunWith(RobolectricTestRunner::class)
class EntryReceiverTest : WithAccountServer() {
    private val content = "bsa://register?appid=app-7"

    @Before
    fun setUp() {
        // BsEventAgent.events is static, so it is cleared to let each test see only its own
        // events.
        BsEventAgent.events.clear()
    }

    /**
     * checksumPkg lets a test sign for one package while claiming another in _bsa_cmd_appPackage.
     */
    private fun registration(pkg: String, checksumPkg: String = pkg) = Intent()
        .setClassName(app, EntryActivity.EntryReceiver::class.java.name)
        .putExtra("_bsa_cmd_content", content)
        .putExtra("_bsa_cmd_support_content_type", 1L)
        .putExtra("_bsa_cmd_sdkVersion", 3)
        .putExtra("_bsa_cmd_appPackage", pkg)
        .putExtra("_bsa_cmd_checksum", ChecksumGenerator.gen(content, 3, checksumPkg))

    /**
     * Reads the stored registrations synchronously through blockingFirst.
     */
    private fun regApps() = Injection.provideAccountRepository(app).queryRegApps().blockingFirst()

    @Test
    fun registrationWithValidChecksumStoresTheApp() {
        app.sendBroadcast(registration("com.example.reg"))

        // The registration is not stored by the time sendBroadcast returns, so the test waits for
        // the first row to appear.
        TestSupport.idleUntil { regApps().isNotEmpty() }
        assertEquals(listOf(RegApp("app-7", "com.example.reg")), regApps())
    }

    @Test
    fun wrongChecksumOrMissingExtrasStoreNothing() {
        // Only the last of these four broadcasts is both complete and correctly signed. The list
        // must end up holding that one alone.
        app.sendBroadcast(registration("com.example.reg", checksumPkg = "com.example.other"))
        app.sendBroadcast(registration("com.example.reg").apply { removeExtra("_bsa_cmd_content") })
        app.sendBroadcast(registration("com.example.reg").apply { removeExtra("_bsa_cmd_appPackage") })
        app.sendBroadcast(registration("com.example.good"))

        TestSupport.idleUntil { regApps().isNotEmpty() }
        assertEquals(listOf(RegApp("app-7", "com.example.good")), regApps())
    }

    @Test
    fun logoutActionLogsTheAccountOut() {
        val login = TestSupport.login(server, "13800000021")

        app.sendBroadcast(Intent("com.mivarex.bsaccount.Intent.ACTION_REQ_LOGOUT").putExtra("from", "com.example.caller"))

        // The test waits on the analytics event, then checks the account, the token and the
        // broadcast.
        TestSupport.idleUntil { BsEventAgent.events.isNotEmpty() }
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.mivarex").size)
        assertNull(Injection.provideAccountRepository(app).getAccessToken())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGOUT })
        // There is exactly one event, and its JSON names the package from the "from" extra and the
        // sharkId of the account that was logged out.
        val (id, json) = BsEventAgent.events.single()
        assertEquals(1610001L, id)
        assertEquals("com.example.caller" to login.sharkId, JSONObject(json).let { it.getString("package") to it.getString("account") })
    }
}
