/*
 * Runs as a started, unbound service that gets an OAuth auth code through an external activity and
 * hands it to the presenter for binding. onCreate builds the presenter and registers a broadcast
 * receiver, and onStartCommand reads accountType and requestCaller from the intent URI, then calls
 * mPresenter.start(), which calls back startBindThird. That launches the code activity with a
 * random request tag, and the receiver accepts only the broadcast whose tag matches
 * pendingRequestTag before calling bindThird. Results go out as broadcasts, and each path ends in
 * stopSelf, after which onDestroy unregisters the receiver.
 */
package com.mivarex.bsaccount.thirdservice

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.BSToastUtils
import com.mivarex.bsaccount.injection.Injection
import com.blankj.utilcode.util.ToastUtils
import java.util.UUID

class SharkBindThirdService : Service(), SharkBindThirdcontract.View {

    companion object {
        /**
         * Prefix for request tags; a random UUID is appended per request so result broadcasts from
         * other or earlier requests are ignored.
         */
        private const val REQUEST_TAG_BIND_XM = "tag_from_service"
        val TAG = "SharkBindThirdService"
    }

    private lateinit var xiaomiOauthReceiver: BroadcastReceiver
    /**
     * Filled from the start intent's URI query; this and accountType must both be non-empty or
     * startBindThird fails.
     */
    private var requestCaller: String? = null
    private var accountType: String? = null
    /**
     * Tag of the outstanding auth-code request, or null when none is pending; cleared on a match
     * so a repeated broadcast is handled once.
     */
    private var pendingRequestTag: String? = null

    /**
     * Assigned by the presenter's init during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mPresenter: SharkBindThirdcontract.Presenter


    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        //init mvp
        // The instance is not kept here; its init assigns mPresenter, which onStartCommand needs.
        SharkBindThirdPresenter(this, Injection.provideAccountRepository(applicationContext))

        //register broadcast receiver
        registerXiaomiOauthReceiver()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        initData(intent)
        mPresenter.start()
        // A sticky restart can deliver a null intent, which leaves accountType and requestCaller
        // null in the new instance, so startBindThird reports failure and stops.
        return START_STICKY
    }

    private fun initData(intent: Intent?) {
        // A null intent or one without data keeps the earlier values, so a later start without a
        // URI reuses the previous request's parameters.
        val data = intent?.data
        if (data != null) {
            accountType = data.getQueryParameter("accountType")
            requestCaller = data.getQueryParameter("requestCaller")
        }
    }

    private fun registerXiaomiOauthReceiver() {
        xiaomiOauthReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val requestTag = intent.getStringExtra("request_tag")
                val result = intent.getBundleExtra("com.mivarex.account.result")
                // A missing result bundle counts as failure.
                val success = result?.getBoolean("success", false) ?: false
                val code = result?.getString("code")
                val errMsg = result?.getString("msg")
                val expectedTag = pendingRequestTag
                // TextUtils.equals treats two nulls as equal, so the null check on expectedTag
                // stops a tagless broadcast from matching when nothing is pending.
                if (expectedTag != null && TextUtils.equals(
                        requestTag,
                        expectedTag
                    )
                ) {
                    pendingRequestTag = null
                    // isEmpty is true for null, so code is non-null past this check, which the !!
                    // below relies on.
                    if (success && !TextUtils.isEmpty(code)) {
                        Log.e(TAG, "request xiaomi success")
                        BSToastUtils.showToastInDebug("xiaomi auth code: $code")
                        mPresenter.bindThird(PlatformConstants.PLATFORM_XIAOMI, code!!)
                    } else {
                        Log.e(TAG, "request xiaomi failed: $errMsg")
                        onBindError()
                        close()
                    }
                }
            }
        }
        registerReceiver(xiaomiOauthReceiver, IntentFilter("com.mivarex.account.action.broadcast.XIAOMI_OAUTH"))
    }

    /**
     * 判断请求是否合法：requestCaller 和 accountType 都不能为空
     */
    private fun isRequestLegal(): Boolean {
        if(TextUtils.isEmpty(requestCaller)){
            return false
        }
        if(TextUtils.isEmpty(accountType)){
            return  false
        }
        return true
    }

    override fun startBindThird() {
        Log.i(TAG, "startBindThird")
        // Continues only when isRequestLegal() returns true, meaning both query parameters are
        // non-empty.
        if(!isRequestLegal()){
            onBindError()
            close()
            Log.i(TAG, "startBindThird failed, request not illegal")
            return
        }

        // Only the "xiaomi" type has a flow; any other non-empty value reports failure and stops.
        when(accountType){
            "xiaomi" ->{
                getXmAuthCode()
            }
            else ->{
                onBindError()
                close()
                Log.i(TAG, "startBindThird failed, accountType: $accountType")
            }
        }

    }

    override fun getXmAuthCode(): Boolean {
        // The intent names only an action; resp_type asks for the answer as a broadcast, which the
        // receiver registered in onCreate picks up.
        val proxyIntent = Intent("com.mivarex.account.action.GET_XIAOMI_CODE")
        proxyIntent.putExtra("resp_type", Constants.RESP_TYPE_BROADCAST)
        proxyIntent.putExtra("skip_confirm", false)
        // For example "tag_from_service_" followed by the UUID's 36-character string.
        val requestTag = REQUEST_TAG_BIND_XM + "_" + UUID.randomUUID().toString()
        // Set before startActivity so that even a quick reply finds the tag in place.
        pendingRequestTag = requestTag
        proxyIntent.putExtra("request_tag", requestTag)
        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // startActivity throws ActivityNotFoundException when no activity handles the action;
        // clearing the tag means no late broadcast is accepted.
        try {
            startActivity(proxyIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            pendingRequestTag = null
            onBindError()
            close()
            return false
        }
        return true
    }

    override fun showError(code: Int, msg: String) {
        BSToastUtils.showToastInDebug(msg)
    }

    override fun sendBindMsg() {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND"
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)
    }

    override fun onBindSuccess() {
        // Success and failure share this action and differ only in the boolean extra
        // response_bind_xiaomi.
        val intent = Intent("com.mivarex.bsaccount.broadcast.ACTION.BIND_XIAOMI")
        intent.putExtra("response_bind_xiaomi", true)
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)
    }

    override fun onBindError() {
        val intent = Intent("com.mivarex.bsaccount.broadcast.ACTION.BIND_XIAOMI")
        intent.putExtra("response_bind_xiaomi", false)
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)
    }

    override fun close() {
        // Stopping leads to onDestroy, which unregisters the receiver.
        stopSelf()
    }

    override fun toastBindSuccess() {
        BSToastUtils.showToastInDebug(R.string.bind_success)
    }

    override fun toastMsg(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastAlreadyBound(platform: Int, msg: String) {
        if(PlatformConstants.PLATFORM_XIAOMI == platform){
            ToastUtils.showShort(R.string.xiaomi_account_already_bound)
        }else{
            ToastUtils.showShort(msg)
        }
    }

    //region on destroy
    private fun unregisterXiaomiOauthReceiver() {
        try {
            // The check covers destruction before the receiver was built; the catch absorbs the
            // IllegalArgumentException unregisterReceiver throws for a receiver that is not
            // registered.
            if (this::xiaomiOauthReceiver.isInitialized) {
                unregisterReceiver(xiaomiOauthReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        unregisterXiaomiOauthReceiver()
    }
//endregion
}
