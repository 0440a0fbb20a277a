package com.mivarex.bsaccount

import accountserver.AccountServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cmic.sso.sdk.auth.AuthnHelper
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.injection.Injection
import org.robolectric.RuntimeEnvironment
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.database.AppDatabase
import android.widget.TextView
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/**
 * Test helpers: the app keeps process-wide singletons that Robolectric's fresh application per test does not reset.
 */
object TestSupport {
    fun resetSingletons() {
        listOf(AppDatabase::class.java to "INSTANCE", BSAccountRepository::class.java to "instance",
            BSAccountRemoteDateSource::class.java to "instance", BSAccountLocalDataSource::class.java to "instance",
            PlatformUtils::class.java to "instance", BsAccount::class.java to "accManager").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ApplicationDelegate.activityList.clear()
        PrepareLoginActivity::class.java.getDeclaredField("netOpenConfigCache").apply { isAccessible = true }.setBoolean(null, false)
        AuthnHelper.phoneNumber = "13800138000"
    }

    /** Starts the account server stand-in on a free local port and points the app at it. */
    fun startServer(): AccountServer {
        val server = AccountServer()
        server.start()
        System.setProperty("bsaccount.base_url", server.baseUrl)
        return server
    }

    /** The text of the latest toast (utilcode's toasts carry their own view). */
    fun latestToast(): String? {
        val toast = ShadowToast.getLatestToast() ?: return null
        return (toast.view?.findViewById<TextView>(android.R.id.message)?.text ?: ShadowToast.getTextOfLatestToast())?.toString()
    }

    /** Waits for the activity to start that class (other starts, such as permission requests, are passed over). */
    fun awaitStarted(activity: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        idleUntil {
            while (found == null) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                if (next.component?.className == cls.name) found = next
            }
            found != null
        }
        return found!!
    }

    /** As awaitStarted, for a start with a request code, of a class or an action. */
    fun awaitStartedForResult(activity: Activity, classOrAction: String): ShadowActivity.IntentForResult {
        var found: ShadowActivity.IntentForResult? = null
        idleUntil {
            while (found == null) {
                val next = shadowOf(activity).nextStartedActivityForResult ?: break
                if (next.intent.component?.className == classOrAction || next.intent.action == classOrAction) found = next
            }
            found != null
        }
        return found!!
    }

    /** Logs the phone in on the server (base URL already set) and stores the token, as a login screen does. */
    fun login(server: AccountServer, phone: String): LoginResult {
        val repo = Injection.provideAccountRepository(RuntimeEnvironment.getApplication())
        repo.requestVerificationCode(VerificationCodeReq(86, phone)).blockingFirst()
        val result = repo.loginByVerificationCode(VerificationCodeLoginReq(86, phone, server.lastSmsCode(phone)!!, "")).blockingFirst().data
        repo.storeAccessToken(result)
        return result
    }

    /** Runs the main looper until the condition holds (work on Rx io threads lands there). */
    fun idleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /** Logs in through the repository with the SMS code the server sent, and stores the token. */
    fun login(server: AccountServer, phone: String): LoginResult {
        val repo = Injection.provideAccountRepository(RuntimeEnvironment.getApplication())
        repo.requestVerificationCode(VerificationCodeReq(86, phone)).blockingFirst()
        val result = repo.loginByVerificationCode(VerificationCodeLoginReq(86, phone, server.lastSmsCode(phone)!!, "")).blockingFirst().data
        repo.storeAccessToken(result)
        return result
    }
}
