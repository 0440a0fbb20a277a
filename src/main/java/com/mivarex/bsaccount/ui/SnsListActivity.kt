/*
 * Shows which of four platforms are linked to the account, and opens the bind screen or the
 * bound-detail screen when a row is tapped. onCreate builds the presenter, which assigns itself to
 * mPresenter. It then wires the rows, registers a broadcast receiver and asks the presenter for
 * the list. The presenter answers through showAccountList, showError or toastNetworkError.
 * showAccountList stores the list in accountBindList, and getBindInfo reads that list on each tap
 * to choose the next screen. A broadcast about a changed binding either carries the new list or
 * triggers a fresh fetch.
 */
package com.mivarex.bsaccount.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.AccountBindResp
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.ToastUtils
import androidx.core.content.ContextCompat

class SnsListActivity : BaseMiActivity(), SnsListContract.View {
    /**
     * Set inside the SnsListPresenter constructor called in onCreate, so that constructor must run
     * before anything touches mPresenter, including the receiver's fallback fetch.
     */
    override lateinit var mPresenter: SnsListContract.Presenter

    /**
     * Null until the first list arrives; a tap before then finds no bind info and so opens the
     * bind screen.
     */
    private var accountBindList: List<AccountBindResp>? = null

    private lateinit var accountBoundReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sns_list)
        // The result is not kept here; the presenter's init block stores itself in mPresenter,
        // which the fetch call at the end of onCreate relies on.
        SnsListPresenter(this, Injection.provideAccountRepository(applicationContext))
        initView()
        registerReceiver()
        mPresenter.getAccountBindList()
    }

    private fun initView() {
        // Each row gets its own listener bound to one platform constant, so a tap on a row looks
        // up only that platform's binding.
        findViewById<LinearLayout>(R.id.ll_xiaomi).setOnClickListener(BindClickListener(PlatformConstants.PLATFORM_XIAOMI))
        findViewById<LinearLayout>(R.id.ll_qq).setOnClickListener(BindClickListener(PlatformConstants.PLATFORM_QQ))
        findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener(BindClickListener(PlatformConstants.PLATFORM_WECHAT))
        findViewById<LinearLayout>(R.id.ll_weibo).setOnClickListener(BindClickListener(PlatformConstants.PLATFORM_WEIBO))
    }

    /**
     * 注册广播接收器，用来接收账号绑定解绑广播
     */
    private fun registerReceiver() {
        accountBoundReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The extra "bindList" must hold a parcelable list of AccountBindResp. If it is
                // absent, the list is fetched from the server.
                val bindList = intent?.getParcelableArrayListExtra<AccountBindResp>("bindList")
                if (bindList != null) {
                    Log.i(TAG, "onReceive bindList not null")
                    showAccountList(bindList)
                } else {
                    Log.i(TAG, "onReceive bindList is null")
                    // XiaomiBoundDetailActivity's unbind sends none.
                    mPresenter.getAccountBindList()
                }
            }
        }
        val filter = IntentFilter("com.mivarex.bsaccount.broadcast.ACTION.BIND.ACCOUNT.CHANGE")
        // Registered as not exported, so broadcasts from other apps do not reach the receiver; it
        // is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, accountBoundReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun showAccountList(bindList: List<AccountBindResp>) {
        Log.i(TAG, "showAccountList")
        this.accountBindList = bindList
        // Every label starts as not connected, so one unbound since the last list reads so again.
        listOf(R.id.tv_xiaomi_connect, R.id.tv_wechchat_connect, R.id.tv_qq_connect, R.id.tv_weibo_connect)
            .forEach { findViewById<TextView>(it).text = getString(R.string.not_connected) }

        // An entry whose platform is none of the four constants matches no branch and changes no
        // label; a duplicate entry just sets the same label twice.
        bindList.forEach {
            when (it.platform) {
                PlatformConstants.PLATFORM_XIAOMI -> findViewById<TextView>(R.id.tv_xiaomi_connect).text = getString(R.string.connected)
                PlatformConstants.PLATFORM_WECHAT -> findViewById<TextView>(R.id.tv_wechchat_connect).text = getString(R.string.connected)
                PlatformConstants.PLATFORM_QQ -> findViewById<TextView>(R.id.tv_qq_connect).text = getString(R.string.connected)
                PlatformConstants.PLATFORM_WEIBO -> findViewById<TextView>(R.id.tv_weibo_connect).text = getString(R.string.connected)
            }
        }
    }

    /**
     * Scans the stored list and returns the first entry with a matching platform; the return
     * inside forEach leaves the whole method, not just the lambda. It gives null when no list has
     * arrived yet or nothing matches.
     */
    private fun getBindInfo(platform: Int): AccountBindResp? {
        accountBindList?.let {
            it.forEach {bindInfo ->
                if (bindInfo.platform == platform) {
                    return bindInfo
                }
            }
        }
        return null
    }

    override fun showError(code: Int, msg: String) {
        Log.e(TAG, "get account list failed: $msg")
        ToastUtils.showShort(msg)
    }

    override fun toastNetworkError() {
        Log.e(TAG, "get account list failed for network error")
        ToastUtils.showShort(R.string.network_error)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the lateinit receiver is always set by the
        // time this runs.
        unregisterReceiver(accountBoundReceiver)
    }

    private inner class BindClickListener(val platform: Int): View.OnClickListener {
        override fun onClick(v: View?) {
            val bindInfo: AccountBindResp? = getBindInfo(platform)
            // Example: tapping WeChat while the list holds only a Xiaomi entry gets null and opens
            // AccountBindActivity with BIND_PLATFORM set to the WeChat constant; tapping Xiaomi
            // passes its entry to XiaomiBoundDetailActivity.
            if (bindInfo == null) {
                val intent = Intent(this@SnsListActivity, AccountBindActivity::class.java)
                intent.putExtra("BIND_PLATFORM", platform)
                startActivity(intent)
            } else {
                val intent = Intent(this@SnsListActivity, XiaomiBoundDetailActivity::class.java)
                intent.putExtra("account_bind_info", bindInfo)
                startActivity(intent)
            }
        }

    }

    companion object {
        const val TAG = "SnsListActivity"
    }
}
