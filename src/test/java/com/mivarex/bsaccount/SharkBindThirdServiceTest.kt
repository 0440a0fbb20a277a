package com.mivarex.bsaccount

import accountserver.AccountServer
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.thirdservice.SharkBindThirdService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Another app asking SharkBindThirdService to bind the Xiaomi account; the test also plays the Xiaomi account app. */
@RunWith(RobolectricTestRunner::class)
class SharkBindThirdServiceTest : WithAccountServer() {

    private fun start(query: String): SharkBindThirdService {
        val intent = Intent(app, SharkBindThirdService::class.java).setData(Uri.parse("bsaccount://bind?$query"))
        // Builds and creates the service, then hands it the intent once through onStartCommand,
        // with flags 0 and start id 1.
        return Robolectric.buildService(SharkBindThirdService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The Xiaomi account app: takes the code request and answers it with its broadcast. */
    private fun answerCodeRequest(code: String) {
        // nextStartedActivity pops the recorded start, so each call consumes exactly one request.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Constants.ACTION_REQ_XIAOMI_OAUTH, request.action)
        val result = Bundle().apply { putBoolean("success", true); putString("code", code) }
        // The reply echoes the request_tag of the request it answers, and puts the result Bundle
        // under the extra key shown.
        app.sendBroadcast(Intent(Constants.RES_ACTION_BROADCAST_OAUTH)
            .putExtra("request_tag", request.getStringExtra("request_tag")).putExtra("com.mivarex.account.result", result))
    }

    /**
     * Every recorded bind result, mapped to its response_bind_xiaomi flag; a broadcast without the
     * flag counts as false.
     */
    private fun bindResults() = shadowOf(app).broadcastIntents
        .filter { it.action == Constants.BROADCAST_ACTION_BIND_XIAOMI }.map { it.getBooleanExtra("response_bind_xiaomi", false) }

    private fun bindOnce(code: String): SharkBindThirdService {
        // Clearing first keeps an earlier bind's results out of this call's list, as in the
        // already-bound test, where bindOnce runs twice.
        shadowOf(app).clearBroadcastIntents()
        val service = start("accountType=xiaomi&requestCaller=com.example.caller")
        answerCodeRequest(code)
        // The result comes after the server call, so the main looper runs until one is broadcast;
        // without this the assertions would read an empty list.
        TestSupport.idleUntil { bindResults().isNotEmpty() }
        return service
    }

    @Test
    fun bindsTheXiaomiAccountOfTheXiaomiApp() {
        val login = TestSupport.login(server, "13800000041")

        val service = bindOnce("xm-code-1")

        assertEquals(listOf(true), bindResults())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_ACCOUNT_BOUND })
        assertTrue(shadowOf(service).isStoppedBySelf)
        val binds = Injection.provideAccountRepository(app).getAccountBindList(login.sharkId, login.accessToken).blockingFirst().data.binds
        // The server must now list exactly one bind for this account, with platform 1.
        assertEquals(listOf(1), binds.map { it.platform })
    }

    @Test
    fun alreadyBoundAccountGetsTheAlreadyBoundMessage() {
        TestSupport.login(server, "13800000042")
        bindOnce("xm-code-2")

        // The second bind with the same code meets an account that is already bound, so the result
        // is false and a toast gives the reason.
        val service = bindOnce("xm-code-2")

        assertEquals(listOf(false), bindResults())
        // The text is read from the toast view's message TextView; the !! throws if the toast has
        // no view.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(app.getString(R.string.xiaomi_account_already_bound), toast)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun illegalRequestAnswersBindErrorWithoutAskingXiaomi() {
        TestSupport.login(server, "13800000043")
        // Refused cases: the caller missing, the account type missing, or a type other than
        // xiaomi.
        for (query in listOf("accountType=xiaomi", "requestCaller=com.example.caller", "accountType=qq&requestCaller=com.example.caller")) {
            shadowOf(app).clearBroadcastIntents()
            val service = start(query)
            assertEquals(listOf(false), bindResults())
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        // None of the three refused requests may have started a code request.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
