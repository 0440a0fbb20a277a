/*
 * Runs a screenless sign-in flow. When the presenter asks for a bind check, the activity requests
 * an auth code from another activity and waits for the reply broadcast. It then passes the code to
 * the presenter to learn whether an account is already bound. Based on the presenter's answer, it
 * opens XmBindActivity, starts a second code request for a direct login, or finishes with a result
 * for the caller. inCheckStep tells which step a reply belongs to. The layout and theme are
 * applied only when from equals provision.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.BSToastUtils
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import org.json.JSONObject

/**
 * 功能描述:(1)检查在小米登录时的第三方账号绑定状态。(2)有小米账号登录。
 **/
class CheckXmBoundSharkActivity : BaseMiActivity(), CheckXmBoundSharkContract.View {

    companion object {
        @JvmStatic
        val TAG: String = "CheckXmBoundSharkActivity"
        /**
         * Sent with each code request and compared on the reply, so that only replies to these
         * requests are handled.
         */
        private const val REQUEST_TAG_CHECK_BIND = "get_code_for_check"
        private const val REQUEST_TAG_LOGIN_THIRD = "get_code_for_login_third"
        const val REQUEST_CODE_BIND_XM = 1001
    }

    private var from = ""
    private var fromProvision = false
    /**
     * Stays true until loginViaThird runs. The receiver reads it to route a reply either to the
     * bind check or to the login.
     */
    private var inCheckStep = true

    override lateinit var mPresenter: CheckXmBoundSharkContract.Presenter
    private val mHandler = Handler()
    private lateinit var xiaomiOauthReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        // initData and adaptTheme run before super.onCreate so that the theme is set before the
        // window is created.
        initData()
        adaptTheme()
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        initView()
        // The presenter is not stored here. mPresenter is lateinit, so this constructor must
        // assign it, or start() below throws.
        CheckXmBoundSharkPresenter(this, Injection.provideAccountRepository(applicationContext))
        mPresenter.start()
    }

    private fun initData() {
        from = intent.getStringExtra("from") ?: ""
        fromProvision = "provision" == from
    }

    private fun adaptTheme() {
        if (fromProvision) {
            setTheme(R.style.AppTheme_NoTitle)
        }
    }

    private fun initView() {
        if (fromProvision) {
            setContentView(R.layout.activity_check_xm_bound_shark)
        }
    }

    override fun checkXmBindStatus() {
        Log.i(TAG, "checkXmBindStatus")
        // Waits one second in the provision flow and posts at once otherwise. onDestroy removes
        // the runnable if it is still pending.
        mHandler.postDelayed(checkRunnable, if (fromProvision) 1000 else 0)
    }

    private val checkRunnable = object : Runnable {
        override fun run() {
            Log.i(TAG, "checkRunnable -- start")
            val request = Intent().setAction("com.mivarex.account.action.GET_XIAOMI_CODE")
            request.putExtra("resp_type", Constants.RESP_TYPE_BROADCAST)
            request.putExtra("skip_confirm", true)
            request.putExtra("request_tag",REQUEST_TAG_CHECK_BIND)
            try{
                // Registered before the request starts so that the reply cannot arrive unheard. If
                // startActivity throws, the receiver is removed and the caller gets RESULT_OK with
                // bind_success false.
                registerXiaomiOauthReceiver()
                startActivity(request)
                overridePendingTransition(0,0)
            }catch(e:Exception){
                e.printStackTrace()
                unregisterXiaomiOauthReceiver()
                bindSuccessBack(false)
            }
        }
    }

    private fun checkXmIfBoundShark(code: String?, userCancel: Boolean) {
        Log.i(TAG, "checkXmIfBoundShark -> code: $code, userCancel: $userCancel")
        if (!code.isNullOrEmpty()){
            BSToastUtils.showToastInDebug("auth code: $code")
            mPresenter.checkIfBoundShark(PlatformConstants.PLATFORM_XIAOMI, code)
        }else{
            // Without a code, a user cancel ends with RESULT_CANCELED. Any other failure ends with
            // RESULT_OK and bind_success false.
            if (userCancel) cancelAndBack(false)
            else bindSuccessBack(false)
        }
    }

    /**
     * 结束，返回调用者。
     */
    override fun cancelAndBack(userBack: Boolean) {
        Log.i(TAG, "cancel and back")
        val intent = Intent()
        intent.putExtra("bind_success", false)
        BSToastUtils.showToastInDebug("RESULT_CANCELED")
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * 绑定成功，返回调用者。
     */
    override fun bindSuccessBack(success: Boolean) {
        Log.i(TAG, "bind success back: $success")
        val intent = Intent()
        intent.putExtra("bind_success", success)
        BSToastUtils.showToastInDebug("RESULT_OK -> bind_success: $success")
        // The result is RESULT_OK even when success is false, so callers must read bind_success.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun goToBindAccount(unionId: String, nickname: String, avatar: String) {
        val intent = Intent(this, XmBindActivity::class.java)
        intent.putExtra("from", from)
        intent.putExtra("unionId", unionId)
        intent.putExtra("nickName", nickname)
        intent.putExtra("avatar", avatar)
        // The outcome returns in onActivityResult under REQUEST_CODE_BIND_XM.
        startActivityForResult(intent, REQUEST_CODE_BIND_XM)
    }

    override fun loginViaThird() {
        // Cleared before the request so that the reply goes to loginViaXiaomi instead of the bind
        // check.
        inCheckStep = false
        val request = Intent().setAction("com.mivarex.account.action.GET_XIAOMI_CODE")
        request.putExtra("resp_type", Constants.RESP_TYPE_BROADCAST)
        request.putExtra("skip_confirm", true)
        request.putExtra("request_tag",REQUEST_TAG_LOGIN_THIRD)
        try {
            registerXiaomiOauthReceiver()
            startActivity(request)
            overridePendingTransition(0, 0)
        }catch (e: Exception){
            e.printStackTrace()
            unregisterXiaomiOauthReceiver()
            // If the login request cannot start, the caller still gets RESULT_OK with bind_success
            // true.
            bindSuccessBack(true)
        }
    }

    private fun loginViaXiaomi(code: String?) {
        if (!code.isNullOrEmpty()){
            mPresenter.loginViaThird(PlatformConstants.PLATFORM_XIAOMI, code)
        }else{
            bindSuccessBack(true)
        }
    }

    override fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String) {
        Log.i(TAG, "postLoggedIn")
        try {
            val json = JSONObject()
            // A failure while building or sending this analytics event is only logged and does not
            // stop the broadcast below.
            json.put("package", packageName)
            json.put("account", sharkId)
            json.put("oauth", "false")
            json.put("page", 2)
            BsEventAgent.getInstance(applicationContext).onEvent(
                1610000L,
                json.toString()
            )
        }catch (e: Exception){
            e.printStackTrace()
        }
        val callback = Intent()
        callback.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
        // Lets the login broadcast also reach receivers of apps in the background. This method
        // does not finish the activity.
        callback.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(callback)
    }

    private fun registerXiaomiOauthReceiver() {
        // Each call replaces the field with a new receiver. The receiver unregisters itself before
        // handling the reply, so each registration handles a single reply.
        xiaomiOauthReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                val requestTag = intent.getStringExtra("request_tag")
                val result = intent.getBundleExtra("com.mivarex.account.result")
                val success = result?.getBoolean("success", false) ?: false
                val code = result?.getString("code")
                val msg = result?.getString("msg")
                val userCancel = result?.getBoolean("user_cancel")?:false
                unregisterXiaomiOauthReceiver()
                if (TextUtils.equals(requestTag, REQUEST_TAG_CHECK_BIND)
                    || TextUtils.equals(requestTag, REQUEST_TAG_LOGIN_THIRD)) {
                    // Success needs both the flag and a non-empty code. Any other reply passes a
                    // null code, so that the step's failure path runs.
                    if (success && !TextUtils.isEmpty(code)) {
                        Log.e(TAG, "request xiaomi success, code: $code")
                        BSToastUtils.showToastInDebug("auth code: $code")
                        if (inCheckStep){
                            checkXmIfBoundShark(code, userCancel)
                        }else{
                            loginViaXiaomi(code)
                        }
                    } else {
                        Log.e(TAG, "request xiaomi failed: $msg")
                        if (inCheckStep)
                            checkXmIfBoundShark(null, userCancel)
                        else loginViaXiaomi(null)
                    }
                }
            }
        }
        val filter = IntentFilter("com.mivarex.account.action.broadcast.XIAOMI_OAUTH")
        registerReceiver(xiaomiOauthReceiver, filter)
    }

    private fun unregisterXiaomiOauthReceiver() {
        // unregisterReceiver throws if the receiver was already removed, for example when
        // onDestroy runs after the receiver has unregistered itself.
        try {
            if (::xiaomiOauthReceiver.isInitialized) {
                unregisterReceiver(xiaomiOauthReceiver)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult")
        // Only the bind screen's result is handled. A cancel calls cancelAndBack, and any other
        // result code and data go back to the caller unchanged.
        when(requestCode){
            // 绑定小米账号
            REQUEST_CODE_BIND_XM -> {
                if (Activity.RESULT_CANCELED == resultCode){
                    Log.i(TAG, "onActivityResult -> canceled")
                    cancelAndBack(true)
                }else{
                    Log.i(TAG, "onActivityResult -> ok")
                    BSToastUtils.showToastInDebug("RESULT_OK -> bind_success: ${data?.extras?.get("bind_success")}")
                    setResult(resultCode, data)
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a pending check so that it cannot start a request after the activity is gone.
        mHandler.removeCallbacks(checkRunnable)
        unregisterXiaomiOauthReceiver()
        Log.i(TAG, "onDestroy")
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish to turn off the close animation, like the zero transitions used
        // when requests start.
        overridePendingTransition(0, 0)
    }
}
