package com.mivarex.bsaccount.ui

import accountserver.AccountServer
import com.mivarex.bsaccount.TestSupport
import com.mivarex.bsaccount.data.CheckXmBoundReq
import com.mivarex.bsaccount.injection.Injection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// XmBindActivity waits for phone.PrepareLoginActivity: its presenter is driven through a recording view.
@RunWith(RobolectricTestRunner::class)
class XmBindPresenterTest {
    private val server = AccountServer().apply { start() }
    private val repo get() = Injection.provideAccountRepository(RuntimeEnvironment.getApplication())
    private val calls = mutableListOf<String>()
    private val view = object : XmBindContract.View {
        override lateinit var mPresenter: XmBindContract.Presenter
        override fun showBindDialog(phone: String, avatar: String) { calls.add("dialog $phone") }
        override fun goToBindShark() { calls.add("other account") }
        override fun toastBindSuccess() {}
        override fun toastBindFailed(msg: String) { calls.add("failed") }
        override fun cancelAndFinish() {}
        override fun jumpAndFinish() {}
        override fun toastAccountInfoError() { calls.add("info error") }
        override fun bindSuccessBack() { calls.add("bound") }
    }

    @Before
    fun setUp() {
        System.setProperty("bsaccount.base_url", server.baseUrl)
        TestSupport.resetSingletons()
        XmBindPresenter(view, repo)
    }

    @After
    fun tearDown() = server.stop()

    private fun xiaomi(code: String) = repo.checkXmBound(CheckXmBoundReq(code)).blockingFirst().data

    @Test
    fun loggedOutGoesToAnotherAccountLoggedInBindsOnce() {
        view.mPresenter.startBind()
        view.mPresenter.bindXiaomi(xiaomi("xm-1").unionId, "mi")
        TestSupport.login(server, "13800000006")
        view.mPresenter.startBind()
        view.mPresenter.bindXiaomi(xiaomi("xm-1").unionId, "mi")
        TestSupport.idleUntil { calls.size == 4 }
        // A second Xiaomi account on the same account is refused.
        view.mPresenter.bindXiaomi(xiaomi("xm-2").unionId, "mi2")
        TestSupport.idleUntil { calls.size == 5 }

        assertEquals(listOf("other account", "info error", "dialog 13800000006", "bound", "failed"), calls)
        assertTrue(xiaomi("xm-1").isBind)
    }
}
