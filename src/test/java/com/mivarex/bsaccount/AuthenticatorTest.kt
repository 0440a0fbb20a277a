/*
 * Drives the account authenticator service through its binder interface, as the system
 * AccountManager would, and then follows the intent it returns through the login screens.
 * AccountManagerCaller grants the permission, creates BsAccountService and collects every onResult
 * bundle. The first bundle carries the intent to launch, and a second arrives once the user has
 * finished on screen. The tests cover addAccount through one-tap login, confirmCredentials by SMS
 * code, and confirmCredentials abandoned with back.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.Manifest
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cmic.sso.sdk.view.LoginAuthActivity
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.started
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.texts
import com.mivarex.bsaccount.data.QuickPhoneReq
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.data.source.local.am.BsAccountService
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.phone.QuickLoginActivitySimple
import com.mivarex.bsaccount.ui.BSAccountAuthenticatorActivity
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

/** Plays the AccountManager service: calls the authenticator's binder and keeps its answers. */
class AccountManagerCaller : IAccountAuthenticatorResponse.Stub() {
    /**
     * Bundles are kept in arrival order: index 0 is the KEY_INTENT reply to the binder call and
     * index 1 is the final answer.
     */
    val results = mutableListOf<Bundle?>()
    /**
     * This stays null unless the authenticator calls onError.
     */
    var error: Int? = null
    override fun onResult(value: Bundle?) { results.add(value) }
    override fun onRequestContinued() {}
    override fun onError(errorCode: Int, errorMessage: String?) { error = errorCode }

    /**
     * Grants ACCOUNT_MANAGER first, then creates the service and wraps the binder it returns for
     * the authenticator intent in the AIDL proxy. Calls therefore go through the same interface
     * the system uses.
     */
    fun authenticator(): IAccountAuthenticator {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val service = Robolectric.buildService(BsAccountService::class.java).create().get()
        return IAccountAuthenticator.Stub.asInterface(service.onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
    }

    /**
     * This throws if no result has arrived yet or if the last one has no intent, so callers use it
     * right after the first binder call.
     */
    fun intent(): Intent = results.last()!!.getParcelable(AccountManager.KEY_INTENT)!!
}

@RunWith(RobolectricTestRunner::class)
class AuthenticatorTest : WithAccountServer() {
    /**
     * The property is lazy, so the repository is built from app only when a test first uses it.
     */
    private val repository by lazy { Injection.provideAccountRepository(app) }

    @Test
    fun addAccountAgreesAndLogsInByOneTapThenAnswersTheAccountManagerCaller() {
        // One quick-phone login is made through the repository before the screens run. Later the
        // test expects the stored profile to carry 13800138000, the number inside this token
        // string.
        repository.loginByQuickPhone(QuickPhoneReq("cmic-token-13800138000")).blockingFirst()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("865000000000001")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val caller = AccountManagerCaller()
        caller.authenticator().addAccount(caller, "com.mivarex", null, null, Bundle())

        // The first result's intent opens PrepareLoginActivity. Confirming its dialog leads to
        // QuickLoginActivitySimple and then to LoginAuthActivity, each built from the intent
        // recorded by started().
        Robolectric.buildActivity(PrepareLoginActivity::class.java, caller.intent()).setup()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        Robolectric.buildActivity(QuickLoginActivitySimple::class.java, started(QuickLoginActivitySimple::class.java)).setup()
        val page = Robolectric.buildActivity(LoginAuthActivity::class.java, started(LoginAuthActivity::class.java)).setup().get()
        page.p.isChecked = true
        // The login control is found by its shown text among the page's text views.
        texts(page).first { it.text == "Log in with this number" }.performClick()

        // The second bundle arrives only once the login has gone through, and it names the account
        // now held by BsAccount.
        TestSupport.idleUntil { caller.results.size == 2 }
        val account = BsAccount(app).getBsAccount()!!
        assertEquals(account.name, caller.results[1]!!.getString(AccountManager.KEY_ACCOUNT_NAME))
        assertEquals("13800138000", repository.getAccessToken()!!.profile!!.phoneNum)
        // A successful login sends a LOGIN_OK broadcast and closes the page.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK" })
        assertTrue(page.isFinishing)
    }

    /**
     * Shared setup: logs 13900000001 in by SMS code straight through the repository and stores the
     * token, so an account exists. It then calls confirmCredentials for that account and opens the
     * activity from the returned intent.
     */
    private fun confirmCredentials(): Pair<AccountManagerCaller, BSAccountAuthenticatorActivity> {
        repository.requestVerificationCode(VerificationCodeReq(86, "13900000001")).blockingFirst()
        repository.storeAccessToken(repository.loginByVerificationCode(
            VerificationCodeLoginReq(86, "13900000001", server.lastSmsCode("13900000001")!!, "")).blockingFirst().data)
        val caller = AccountManagerCaller()
        caller.authenticator().confirmCredentials(caller, BsAccount(app).getBsAccount(), null)
        return caller to Robolectric.buildActivity(BSAccountAuthenticatorActivity::class.java, caller.intent()).setup().get()
    }

    @Test
    fun confirmCredentialsLogsInAgainBySmsCode() {
        val (caller, activity) = confirmCredentials()
        val field = activity.findViewById<EditText>(R.id.numbersET)
        // The screen shows the account's number before any input is made.
        assertEquals("Phone number: 13900000001", activity.findViewById<TextView>(R.id.tv_user_id).text)

        // The same field takes the number first and the code second. The first confirm click asks
        // for a code, and btnHolder turning visible marks that this step has finished.
        field.setText("13900000001")
        activity.findViewById<TextView>(R.id.confirmBtn).performClick()
        TestSupport.idleUntil { activity.findViewById<View>(R.id.btnHolder).visibility == View.VISIBLE }
        field.setText(server.lastSmsCode("13900000001"))
        activity.findViewById<TextView>(R.id.confirmBtn).performClick()

        // Success answers with KEY_BOOLEAN_RESULT true and closes the screen.
        TestSupport.idleUntil { caller.results.size == 2 }
        assertTrue(caller.results[1]!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun confirmCredentialsBackAnswersFalse() {
        val (caller, activity) = confirmCredentials()

        // Back answers through onResult with false rather than through onError. The default of
        // true passed to getBoolean makes a missing key fail the check.
        activity.onBackPressed()

        assertFalse(caller.results[1]!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true))
        assertEquals(null, caller.error)
    }
}
