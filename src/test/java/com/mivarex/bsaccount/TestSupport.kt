package com.mivarex.bsaccount

import accountserver.AccountServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import com.cmic.sso.sdk.auth.AuthnHelper
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.database.AppDatabase
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.ui.AccountBindActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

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
        SimpleLoginActivity.inMiAuthStep = false
        AccountBindActivity.inMiAuthStep = false
        PrepareLoginActivity::class.java.getDeclaredField("netOpenConfigCache").apply { isAccessible = true }.setBoolean(null, false)
        AuthnHelper.phoneNumber = "13800138000"
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication())
    }

    /** Starts the account server stand-in on a free local port and points the app at it. */
    fun startServer(): AccountServer {
        val server = AccountServer()
        server.start()
        System.setProperty("bsaccount.base_url", server.baseUrl)
        return server
    }

    /** Logs in by SMS code through the repository and stores the result, as the login screen does. */
    fun login(server: AccountServer, phone: String): LoginResult {
        val repo = Injection.provideAccountRepository(RuntimeEnvironment.getApplication())
        repo.requestVerificationCode(VerificationCodeReq(86, phone)).blockingFirst()
        val result = repo.loginByVerificationCode(VerificationCodeLoginReq(86, phone, server.lastSmsCode(phone)!!, "")).blockingFirst().data
        repo.storeAccessToken(result)
        return result
    }

    /** Connects or disconnects the network that NetworkUtils.isConnected() reads. */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(if (!online) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Writes a small real JPEG, as a camera, gallery or crop app leaves one (needs native graphics). */
    fun image(file: File): File = file.apply {
        parentFile?.mkdirs()
        outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The text of the latest toast: Toast.makeText's, or the text in the view utilcode's ToastUtils shows. */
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
}
