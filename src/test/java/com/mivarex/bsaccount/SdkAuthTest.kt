/*
 * Plays an outside app that asks for an auth code through EntryActivity. request() builds the
 * command intent, and answers() collects the response broadcasts addressed to the caller's
 * package. Each test logs in, or logs out, and launches the entry. It then follows any consent or
 * login screen started and checks the single answer: its error code, which account the returned
 * code belongs to according to the test server, and the echoed state. Cases cover consent, cancel,
 * switching account, skipped confirmation, incomplete requests and expired tokens.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1
import com.mivarex.bsaccount.stub.EntryActivity
import com.mivarex.bsaccount.ui.OAuthActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** An app asking for an auth code through the SDK entry: the test plays that app and reads its answers. */
@RunWith(RobolectricTestRunner::class)
class SdkAuthTest : WithAccountServer() {
    /**
     * Package that answers must target. Broadcasts to any other package are ignored by answers().
     */
    private val caller = "com.example.caller"

    /**
     * skipConfirm is the only varying extra and decides whether the consent screen is shown.
     */
    private fun request(skipConfirm: Boolean = false) = Intent(app, EntryActivity::class.java)
        .putExtra("_bsa_cmd_content", "bsa://auth?appid=app-1")
        .putExtra("_bsa_cmd_sdkVersion", 1)
        .putExtra("_bsa_cmd_appPackage", caller)
        .putExtra("_bsa_cmd_token", "t-1")
        .putExtra("_bsapi_cmd_type", 1)
        .putExtra("_bsapi_authcmd_req_state", "st-1")
        .putExtra("_bsapi_authcmd_req_scope", "profile")
        .putExtra("_bsapi_authcmd_req_redirect_uri", "https://caller.example/cb")
        .putExtra("bsapi_authcmd_req_skip_confirm", skipConfirm)

    /**
     * Reads every recorded broadcast, so a test that expects a second answer must clear the record
     * first.
     */
    private fun answers(): List<Bundle> = shadowOf(app).broadcastIntents
        .filter { it.action == BSCmdSenderV1.ACTION_RESP && it.`package` == caller }.map { it.extras!! }

    private fun awaitAnswer(): Bundle {
        TestSupport.idleUntil { answers().isNotEmpty() }
        // single() fails if more than one answer was sent, so a duplicate reply fails the test.
        return answers().single()
    }

    /**
     * Success means error code 0, a token the server maps back to sharkId, and the request's state
     * "st-1" echoed back.
     */
    private fun assertCodeFor(sharkId: String, answer: Bundle) {
        assertEquals(0, answer.getInt("_bsapi_resp_errcode"))
        assertEquals(sharkId, server.authCodeOwner(answer.getString("_bsapi_authcmd_resp_token")!!))
        assertEquals("st-1", answer.getString("_bsapi_authcmd_resp_state"))
    }

    private fun consentScreen(): OAuthActivity {
        val entry = Robolectric.buildActivity(EntryActivity::class.java, request()).setup().get()
        // The entry finishes at once and hands over to OAuthActivity by starting it with a new
        // intent.
        assertTrue(entry.isFinishing)
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(OAuthActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(OAuthActivity::class.java, next).setup().get()
    }

    @Test
    fun consentScreenSendsTheAuthCodeToTheCaller() {
        val login = TestSupport.login(server, "13800000011")
        val oauth = consentScreen()
        assertEquals("13800000011", oauth.findViewById<TextView>(R.id.userIdTV).text.toString())

        oauth.findViewById<View>(R.id.loginBtn).performClick()

        assertCodeFor(login.sharkId, awaitAnswer())
        assertTrue(oauth.isFinishing)
    }

    @Test
    fun tapOutsideOrBackCancels() {
        TestSupport.login(server, "13800000012")
        val outside = consentScreen()
        // A tap on the container outside the dialog cancels with error code -1, as the back press
        // below does.
        outside.findViewById<View>(R.id.container).performClick()
        assertEquals(-1, awaitAnswer().getInt("_bsapi_resp_errcode"))
        assertTrue(outside.isFinishing)

        // Cleared so the second awaitAnswer sees only the back press's answer.
        shadowOf(app).clearBroadcastIntents()
        val back = consentScreen()
        back.onBackPressed()
        assertEquals(-1, awaitAnswer().getInt("_bsapi_resp_errcode"))
        assertTrue(back.isFinishing)
    }

    @Test
    fun otherAccountOpensTheLoginScreenWithTheRequest() {
        TestSupport.login(server, "13800000013")
        val oauth = consentScreen()

        oauth.findViewById<View>(R.id.loginByOtherBtn).performClick()

        val next = shadowOf(oauth).nextStartedActivity
        assertEquals(SimpleLoginActivity::class.java.name, next.component!!.className)
        // The login screen receives the app id as clientId, plus the caller package and state, so
        // it can finish the request later.
        assertEquals(listOf("app-1", caller, "st-1"),
            listOf(next.getStringExtra("clientId"), next.getStringExtra("appPackage"), next.getStringExtra("_bsapi_authcmd_req_state")))
        // Switching account finishes the consent screen without answering the caller yet.
        assertTrue(oauth.isFinishing && answers().isEmpty())
    }

    @Test
    fun skipConfirmSendsTheCodeWithoutTheConsentScreen() {
        val login = TestSupport.login(server, "13800000014")

        val entry = Robolectric.buildActivity(EntryActivity::class.java, request(skipConfirm = true)).setup().get()

        assertCodeFor(login.sharkId, awaitAnswer())
        // With confirmation skipped, the code is sent directly and no screen is started.
        assertNull(shadowOf(entry).nextStartedActivity)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun loggedOutTheLoginScreenComesFirstThenTheCode() {
        val phone = "13800000015"
        val known = TestSupport.login(server, phone)
        // Logged out locally while the server still knows the phone, so logging in again reaches
        // the same account.
        Injection.provideAccountRepository(app).logout().blockingFirst()
        val entry = Robolectric.buildActivity(EntryActivity::class.java, request()).setup().get()
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(SimpleLoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(SimpleLoginActivity::class.java, next).setup().get()
        // Recorded before requesting, so the wait below can tell the new SMS code from the first
        // login's.
        val firstCode = server.lastSmsCode(phone)

        login.findViewById<EditText>(R.id.numbersET).setText(phone)
        login.findViewById<View>(R.id.reqSmsCodeTV).performClick()
        TestSupport.idleUntil { server.lastSmsCode(phone) != firstCode }
        login.findViewById<EditText>(R.id.verificationCodeET).setText(server.lastSmsCode(phone))
        login.findViewById<View>(R.id.loginBtn).performClick()

        // The code belongs to the account from the first login, and it reaches the caller straight
        // from the login screen.
        assertCodeFor(known.sharkId, awaitAnswer())
        assertTrue(login.isFinishing)
    }

    @Test
    fun requestWithoutContentOrPackageEndsWithoutAnswer() {
        TestSupport.login(server, "13800000016")
        for (missing in listOf("_bsa_cmd_content", "_bsa_cmd_appPackage")) {
            // Removing either extra finishes the entry with no launch, and no answer is sent for
            // either case.
            val entry = Robolectric.buildActivity(EntryActivity::class.java, request().apply { removeExtra(missing) }).setup().get()
            assertTrue(entry.isFinishing)
            assertNull(shadowOf(entry).nextStartedActivity)
        }
        assertTrue(answers().isEmpty())
    }

    @Test
    fun expiredTokenAsksAccountManagerAndTheCallerGetsTheVerifyError() {
        TestSupport.login(server, "13800000017")
        server.expireAccessTokens()
        // Both tokens are expired, so a refresh cannot recover the session.
        server.expireRefreshTokens()

        val entry = Robolectric.buildActivity(EntryActivity::class.java, request(skipConfirm = true)).setup().get()

        // No authenticator is registered with the host's AccountManager, so confirmCredentials fails: -5.
        assertEquals(-5, awaitAnswer().getInt("_bsapi_resp_errcode"))
        // The latest toast's message view must show the token-expired text.
        assertEquals(app.getString(R.string.token_expired), ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(entry.isFinishing)
    }
}
