package com.mivarex.bsaccount

import accountserver.AccountServer
import android.app.Application
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** A test against the account server stand-in, each on fresh app singletons and a fresh server. */
abstract class WithAccountServer {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: AccountServer

    @Before
    fun startServer() {
        TestSupport.resetSingletons()
        server = TestSupport.startServer()
    }

    @After
    fun stopServer() = server.stop()
}
