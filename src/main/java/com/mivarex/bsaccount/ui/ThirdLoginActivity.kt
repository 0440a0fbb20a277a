package com.mivarex.bsaccount.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.bsaccount.R

/**
 * The SMS login screen's presenter, login ending and third-party logins for a screen whose content
 * is shown on another page (the carrier's one-tap page): subclasses build it in initViews and hand
 * it over with setThirdContentView. Extra "req_type": 0 logs in, 1 binds the Xiaomi account and 2
 * the third-party account "unionId" of "platform".
 */
abstract class ThirdLoginActivity : SimpleLoginActivity() {
    var reqType = 0
    private var unionId = ""
    private lateinit var thirdContentView: View
    val mHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        reqType = intent.getIntExtra("req_type", 0)
        unionId = intent.getStringExtra("unionId") ?: ""
        super.onCreate(savedInstanceState)
    }

    // the JVM name getThirdVendors is taken by SimpleLoginActivity's thirdVendors property
    @JvmName("thirdVendorList")
    fun getThirdVendors(): List<String> = thirdVendors

    fun getThirdContentView(): View = thirdContentView

    fun setThirdContentView(view: View) {
        thirdContentView = view
    }

    fun getAppPackage(): String? = intent.getStringExtra("appPackage")

    fun requestForBindingXmAccount() = reqType == 1

    fun requestForLogging() = reqType == 0

    fun getUnionId() = unionId

    fun setUnionId(unionId: String) {
        this.unionId = unionId
    }

    /** A req_type 1 login has bound the Xiaomi account: XmBindActivity waits for this. */
    override fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String) {
        if (requestForBindingXmAccount()) {
            sendBroadcast(Intent("com.mivarex.bsaccount.broadcast.ACTION.BIND.ACCOUNT.POST_RESULT").putExtra("bind_success", true))
        }
        super.postLoggedIn(sharkId, accessToken, refreshToken)
    }

    /** The other way to log in when this page cannot (the SMS login screen). */
    abstract fun loginByOther()

    /** Whether the user has accepted the page's terms, asked before a third-party login. */
    abstract fun isPolicyUserAgree(): Boolean

    abstract fun showInvalidVerificationCodeDialog()

    override fun showThirdVendorsPanel() {
        getThirdContentView().findViewById<RecyclerView>(R.id.thirdVendorsRV)?.let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = ThirdVendorListAdapter(this, thirdVendors) { type -> if (isPolicyUserAgree()) mPresenter.authViaThird(type) }
        }
    }
}
