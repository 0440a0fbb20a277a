package com.mivarex.bsaccount

import accountserver.AccountServer
import android.os.Looper
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.injection.Injection
import org.robolectric.RuntimeEnvironment
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.database.AppDatabase
import org.robolectric.Shadows.shadowOf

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
    }

    /** Starts the account server stand-in on a free local port and points the app at it. */
    fun startServer(): AccountServer {
        val server = AccountServer()
        server.start()
        System.setProperty("bsaccount.base_url", server.baseUrl)
        return server
    }

    /** Runs the main looper until the condition holds (work on Rx io threads lands there). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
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
