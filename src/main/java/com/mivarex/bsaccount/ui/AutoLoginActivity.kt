/*
 * Base activity that receives an authorization request, makes sure the user is logged in and hands
 * the request to a subclass along with a login status. On start it builds AutoLoginPresenter,
 * which registers itself into mPresenter. It then either dispatches a login result carried in the
 * intent, or runs the subclass's preLogin followed by a login check. When the user is not logged
 * in it launches SimpleLoginActivity with appId, pkgName and bundle, so pkgName, being lateinit,
 * must be set before beginLogin runs.
 */
package com.mivarex.bsaccount.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseActivity
import com.blankj.utilcode.util.LogUtils

/**
 * 功能描述：真正处理登录的 activity
 */
abstract class AutoLoginActivity : BaseActivity(), AutoLoginContract.View {

    override lateinit var mPresenter: AutoLoginContract.Presenter

    lateinit var token: String
    lateinit var uri: Uri
    var authority: String? = null
    var appId: String? = null
    lateinit var pkgName: String
    var thirdVendors: String? = null
    var content: String? = null
    var sdkVersion = 0
    var bundle: Bundle? = null
    private val TAG = "AutoLoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // The presenter's init block assigns mPresenter, so this must run before any mPresenter
        // call below.
        AutoLoginPresenter(
            this,
            Injection.provideAccountRepository(applicationContext)
        )
        if (intent == null) {
            LogUtils.e(TAG, "onCreate intent is null")
            finish()
            return
        }

        LogUtils.i(TAG, "onCreate, intent action = " + intent.action)

        /**
         * 根据LoginActivity登录之后的resultCode进行不同的处理
         */
        val wizardActivityResultCode =
            intent.getIntExtra("wizard_activity_result_code", -2)
        // -2 is only the default returned when the extra is absent, so any other value means the
        // intent came back carrying a login result.
        if (wizardActivityResultCode != -2) {
            /**
             * 带有登录结果时，按结果分发处理
             */
            sortingIntent(wizardActivityResultCode)
        } else {
            /**
             * 正常的调用流程
             */
            if (!preLogin(intent)) {
                LogUtils.e(
                    TAG,
                    "preLogin fail, no need to precess"
                )
                finish()
                return
            }
            if (!mPresenter.isLoggedIn()) {
                Log.i(TAG, "not login, go to login")
                beginLogin()
                finish()
                return
            }
            Log.i(TAG, "logged in, auth login")
            handleReqCmd(STATUS.LOGIN_OK, intent)
        }

    }

    /**
     * 根据登录结果码分发：成功、重新登录、取消或失败
     */
    private fun sortingIntent(resultCode: Int) {
        Log.i(TAG, "sortingIntent: $resultCode")
        // Example: 1 yields LOGIN_CANCEL, RESULT_OK (-1) yields LOGIN_OK, 0 starts login again,
        // and any other value such as 2 yields LOGIN_FAIL.
        when (resultCode) {
            1 -> {
                handleReqCmd(STATUS.LOGIN_CANCEL, intent)
            }
            RESULT_OK -> {
                handleReqCmd(STATUS.LOGIN_OK, intent)
            }
            0 -> {
                //重新发起登录
                beginLogin()
            }
            else -> {
                handleReqCmd(STATUS.LOGIN_FAIL, intent)
            }
        }
    }

    /*
     * 根据登录状态处理请求
     */
    protected abstract fun handleReqCmd(status: STATUS, intent: Intent)

    /**
     * The private constructor limits the statuses to the three nested objects.
     */
    abstract class STATUS private constructor() {
        object LOGIN_OK : STATUS()
        object LOGIN_FAIL : STATUS()
        object LOGIN_CANCEL : STATUS()
    }

    /**
     * Returns false to abandon the request, in which case the activity finishes without logging
     * in.
     */
    protected abstract fun preLogin(intent: Intent): Boolean

    protected fun beginLogin() {
        Log.i(TAG, "beginLogin")
        val intent = Intent(this, SimpleLoginActivity::class.java)
        intent.putExtra("clientId", appId)
        intent.putExtra("appPackage", pkgName)
        bundle?.let {
            intent.putExtras(it)
        }
        startActivity(intent)
        finish()
        // 取消跳转动画
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
    }

    override fun onNewIntent(intent: Intent?) {
        LogUtils.i(TAG, "onNewIntent, $intent")
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
            // A non-null new intent replaces the current one and always restarts login, whatever
            // result code it carries.
            sortingIntent(0)
        }
    }

    override fun isActive(): Boolean {
        return !isFinishing
    }
}
