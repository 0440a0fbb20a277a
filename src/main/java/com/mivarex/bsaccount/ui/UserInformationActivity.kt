/*
 * Shows the signed-in account's avatar, nickname and phone number, and routes taps to the detail,
 * authorization, cloud, privacy and logout screens. The profile cached in the access token fills
 * the view at once, and refreshProfile then asks mPresenter.getProfile, which answers through
 * updateUserInfo and the error-page callbacks. The fields isLogin, lastRefreshProfileTime and
 * cancelLoginAndFinish carry state between lifecycle callbacks and broadcast receivers. When no
 * one is logged in, refreshView opens the login screen; a cancel broadcast finishes this activity
 * and keeps onRestart from opening it again. The receivers registered in onCreate are unregistered
 * in onDestroy.
 */
package com.mivarex.bsaccount.ui

import android.Manifest
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.core.app.ActivityCompat

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.data.UserProfileWithBind
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.view.dpToPx
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide

import java.io.IOException

import kotlinx.android.synthetic.main.activity_information.*

/**
 * 账户信息页
 */
class UserInformationActivity : BaseMiActivity(), UserInformationContract.View {

    private val TAG = "UserInformationActivity"

    // Never assigned in this class; the presenter built in onCreate receives this view, and any
    // use of mPresenter before it is set throws UninitializedPropertyAccessException.
    override lateinit var mPresenter: UserInformationContract.Presenter

    lateinit var loggedInBroadcastReceiver: BroadcastReceiver
    lateinit var loginCancelBroadcastReceiver: BroadcastReceiver
    // Of the three receivers, only this one is checked with isInitialized before it is
    // unregistered in onDestroy.
    lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver

    // Request code for the batched permission request, matched in onRequestPermissionsResult.
    private val REQ_FEATURES_PERMISSIONS = 100

    // Serves both as the request code for LogoutActivity and as the "result" extra value that
    // makes onActivityResult finish this screen.
    private val REQUEST_NUM = 10

    // Bound to the looper of the thread that creates the activity; it only delays the reset in
    // stopErrorAnim and is cleared in onDestroy.
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(TAG, "onCreate")

        setContentView(R.layout.activity_information)

        // The instance is not stored here; the activity keeps a reference only through mPresenter.
        UserInformationPresenter(this,
            Injection.provideAccountRepository(applicationContext))

        val iFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        closeSystemDialogsIntentReceiver = CloseSystemDialogsIntentReceiver(this)
        registerReceiver(closeSystemDialogsIntentReceiver, iFilter)

        // Initial login state; refreshView and refreshProfile read it again before they act on it.
        isLogin = Injection.provideAccountRepository(this).isLoggedIn()

        requestPermission()

        loggedInBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Goes through the one-second throttle, so a login broadcast followed closely by
                // onResume leads to a single getProfile call.
                refreshProfile(true)
            }
        }

        loginCancelBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.i(TAG, "login cancel")
                // Set before finish so that, if onRestart still runs, it skips refreshView and
                // does not open the login screen again.
                cancelLoginAndFinish = true
                finish()
            }
        }
        val intentFilter = IntentFilter("com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK")
        registerReceiver(loggedInBroadcastReceiver, intentFilter)
        val loginCancelIntentFilter = IntentFilter("com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED")
        registerReceiver(loginCancelBroadcastReceiver, loginCancelIntentFilter)
        // initView runs refreshView, which may start the login screen before setUserInfo fills in
        // the cached profile.
        initView()
        setUserInfo()
    }

    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * 初始化界面
     */
    private fun initView() {
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.account_number)

        refreshView()
        //退出
        btn_logout.setOnClickListener {
            // Started for result with REQUEST_NUM; onActivityResult closes this screen when the
            // logout screen reports success.
            startActivityForResult(
                Intent(
                    this,
                    LogoutActivity::class.java
                ), REQUEST_NUM)
            overridePendingTransition(0, 0)
        }

        //错误页面
        layout_error.setOnClickListener {
            Log.i(TAG, "clicked error page")
        }

        //重试按钮
        btn_retry.setOnClickListener {
            // Starts the animation first, then passes false so the retry skips the one-second
            // throttle.
            setNetworkErrorAnim(true)
            refreshProfile(false)
        }

        //个人信息
        val clickListener = View.OnClickListener {
            startActivity(Intent(this@UserInformationActivity, UserDetailInfoActivity::class.java))
        }
        iv_user_avatar.setOnClickListener(clickListener)
        tv_nickname.setOnClickListener(clickListener)
        fl_personal_info.setOnClickListener(clickListener)

        //账号授权
        fl_account_auth.setOnClickListener {
            startActivity(Intent(this@UserInformationActivity, SnsListActivity::class.java))
        }

        //云服务
        fl_cloud_service.setOnClickListener {
            openCloudService()
        }

        //隐私条款
        fl_privacy_clause.setOnClickListener {
            openPrivatePolicyUrl()
        }
    }

    private fun setUserInfo() {
        // If there is no token or no profile, nothing is set and the views keep their layout
        // defaults.
        val loginResult = Injection.provideAccountRepository(this).getAccessToken()
        val userProfile = loginResult?.profile
        if (userProfile != null) {
            setAvatar(userProfile.avatar)
            showNickName(userProfile.nickname)
            setPhoneNum(userProfile.phoneNum)
        }
    }

    private fun setAvatar(img: String?) {
        // The safe call skips all work if the avatar view is null.
        iv_user_avatar?.let { civ ->
            if (!TextUtils.isEmpty(img)) {
                // A null or empty URL skips loading and shows the default avatar directly; a
                // failed load falls back to the same drawable, and the request is sized to an 80dp
                // square.
                Glide.with(this).load(img).asBitmap()
                    .placeholder(R.drawable.ic_avatar)
                    .error(R.drawable.ic_avatar)
                    .override(
                        dpToPx(
                            80,
                            this
                        ),
                        dpToPx(
                            80,
                            this
                        )
                    )
                    .dontAnimate()
                    .into(civ)
            }else{
                civ.setImageDrawable(applicationContext.getDrawable(R.drawable.ic_avatar))
            }
        }
    }

    private fun showNickName(nickName: String?) {
        // A null or empty nickname shows the no_setting text instead of a blank.
        if (!TextUtils.isEmpty(nickName)) {
            tv_nickname.text = nickName
        }else{
            tv_nickname.text = getString(R.string.no_setting)
        }
    }

    private fun setPhoneNum(num: String?) {
        if (!TextUtils.isEmpty(num)) {
            tv_phone_number.text = num
        }else{
            tv_phone_number.text = getString(R.string.no_setting)
        }
    }

    private var isLogin = false

    private var cancelLoginAndFinish = false

    /**
     * 点击隐私条款
     */
    private fun openPrivatePolicyUrl() {
        val intent = Intent(this, BrowserActivity::class.java)
        intent.putExtra("url", CommonUtil.getPrivacyPolicyUrl(this))
        startActivity(intent)
    }

    /**
     * 点击云服务
     */
    private fun openCloudService() {
        val intent = Intent("com.xiaomi.action.MICLOUD_MAIN")
        intent.setPackage("com.miui.cloudservice")
        try {
            startActivity(intent)
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "open xiaomi cloud service failed: " + e.message)
        }
    }

    /**
     * Time of last account info refresh
     */
    private var lastRefreshProfileTime: Long = 0

    override fun onResume() {
        super.onResume()

        Log.i(TAG, "onResume")
        // Runs on every resume, throttled to at most one profile fetch per second.
        refreshProfile(true)
    }

    override fun onRestart() {
        super.onRestart()
        Log.i(TAG, "onRestart")
        // Re-checks login on return; if the user has logged out, refreshView opens the login
        // screen.
        if (!cancelLoginAndFinish) refreshView()
    }

    /**
     * 刷新数据
     */
    private fun refreshView() {
        Log.i(TAG, "refreshView")

        // Reads the repository again instead of trusting isLogin, because login or logout may have
        // happened in another screen.
        isLogin = Injection.provideAccountRepository(this).isLoggedIn()

        if (isLogin) {
            btn_logout.visibility = View.VISIBLE
        } else {
            btn_logout.visibility = View.GONE
            //self login
            loginFromSelf()
        }
    }

    /**
     * 刷新用户信息
     */
    private fun refreshProfile(limitTime: Boolean) {
        val current = System.currentTimeMillis()

        // Example: last refresh at 5000 ms and now 5800 ms gives 800, which is not above 1000, so
        // a throttled call is skipped; at 6001 ms it proceeds. Passing false always proceeds.
        if (!limitTime || current - lastRefreshProfileTime > 1000) {
            Log.i(TAG, "refreshProfile")

            isLogin = Injection.provideAccountRepository(this).isLoggedIn()

            if (isLogin) {
                btn_logout.visibility = View.VISIBLE
                mPresenter.getProfile()
            }
            // The timestamp is updated even when logged out, so a logged-out call also holds off
            // the next throttled call for a second.
            lastRefreshProfileTime = current
        }

    }

    /**
     * 登录
     */
    fun loginFromSelf() {
        val intent = Intent(this@UserInformationActivity, SimpleLoginActivity::class.java)
        // Builds a comma-separated list of four login vendors with no trailing comma.
        val buffer = StringBuilder().apply {
            append("xiaomi").append(",")
            append("wechat").append(",")
            append("qq").append(",")
            append("weibo")
        }
        intent.putExtra("bsapi_authcmd_req_third_vendors", buffer.toString())
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    // Showing sets the reload wording; hiding also stops the animation and resets it to its first
    // frame before the layout is hidden.
    override fun setDataLoadErrorPageVisibility(visible: Boolean) {
        if (visible) {
            layout_error.visibility = View.VISIBLE
            btn_retry.text = getString(R.string.reload)
            tv_error_tip.text = getString(R.string.data_load_error_tip)
        } else {
            setNetworkErrorAnim(false)
            layout_error.visibility = View.GONE
        }
    }

    // Same layout as the data-load error page, but with the retry and network-disconnected texts.
    override fun setNetworkErrorPageVisibility(visible: Boolean) {
        if (visible) {
            layout_error.visibility = View.VISIBLE
            btn_retry.text = getString(R.string.retry)
            tv_error_tip.text = getString(R.string.network_disconnected_tip)
        } else {
            setNetworkErrorAnim(false)
            layout_error.visibility = View.GONE
        }
    }

    override fun setNetworkErrorAnim(start: Boolean) {
        val ad = iv_error_anim.drawable
        // Does nothing unless the error image's drawable is an AnimationDrawable;
        // selectDrawable(0) after stop leaves the first frame showing.
        if (ad is AnimationDrawable) {
            if (start) {
                ad.start()
            } else {
                ad.stop()
                ad.selectDrawable(0)
            }
        }
    }

    override fun updateUserInfo(profile: UserProfileWithBind?) {
        // A null profile leaves the current views unchanged; note that this type's field is
        // nickName, while the token profile uses nickname.
        if (profile != null) {
            setAvatar(profile.avatar)
            showNickName(profile.nickName)
            setPhoneNum(profile.phoneNum)
        }
    }

    override fun showError(key: String, code: Int, msg: String) {
        // Only logs the keyed error; the user sees nothing.
        Log.i(TAG, "key = $key--- error_code = $code--- error_msg = $msg")
    }

    override fun showError(code: Int, msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastTokenExpired() {
        // Skipped while finishing, so no toast or credential prompt appears for a closing screen.
        if (!isFinishing) {
            ToastUtils.showShort(R.string.token_expired)
            showAccountVerifyPage()
        }
    }

    /**
     * 账号验证
     */
    private fun showAccountVerifyPage() {
        // No account closes the screen at once. Otherwise AccountManager shows its credential
        // check over this activity: a true KEY_BOOLEAN_RESULT fetches the profile again, while
        // false or any exception from future.result closes the screen.
        val account = BsAccount(applicationContext).getInstance().getBsAccount()
        if (account == null || AccountManager.get(applicationContext)
                .confirmCredentials(account, null, this, object : AccountManagerCallback<Bundle> {
                    override fun run(future: AccountManagerFuture<Bundle>) {
                        try {
                            val res = future.result
                            if (res.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                                mPresenter.getProfile()
                            } else {
                                close()
                            }
                        } catch (e: OperationCanceledException) {
                            e.printStackTrace()
                            close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            close()
                        } catch (e: AuthenticatorException) {
                            e.printStackTrace()
                            close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            close()
                        }

                    }
                }, null) == null
        ) {
            close()
        }
    }

    override fun close() {
        finish()
    }

    override fun showDataLoadErrorPage() {
        setDataLoadErrorPageVisibility(true)
    }

    override fun showNetworkErrorPage() {
        setNetworkErrorPageVisibility(true)
    }

    // Hides through the data-load variant; both variants hide the same layout.
    override fun hideErrorPage() {
        setDataLoadErrorPageVisibility(false)
    }

    override fun stopErrorAnim() {
        // Clears pending posts first, so calls in quick succession restart the 2000 ms delay and
        // only the last reset runs.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            // Skipped while finishing so the views are not touched.
            if (!isFinishing) {
                setNetworkErrorAnim(false)
            }
        }, 2000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_NUM) {
            // Finishes only with RESULT_OK, a non-null intent and a "result" of 10; a missing
            // extra reads as 0 and keeps this screen open.
            if (resultCode == Activity.RESULT_OK && null != data) {
                val num = data.getIntExtra("result", 0)
                if (num == REQUEST_NUM) {
                    overridePendingTransition(0, 0)
                    finish()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun requestPermission() {
        // Collects only the permissions not yet granted; if all five are held, no request is made.
        val permissionList = mutableListOf<String>()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.READ_SMS)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.CAMERA)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionList.size > 0){
            ActivityCompat.requestPermissions(this, permissionList.toTypedArray(), REQ_FEATURES_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_FEATURES_PERMISSIONS) {
            // The results line up with permissions by index; if the request is interrupted both
            // arrays can be empty and nothing is printed.
            for (index in permissions.indices) {
                val result = grantResults[index]
                if (result == PackageManager.PERMISSION_GRANTED) {
                    println("=== Permission Granted: " + permissions[index])
                } else if (result == PackageManager.PERMISSION_DENIED) {
                    println("=== Permission Denied: " + permissions[index])
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        // Drops any pending animation reset so it cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null)
        this.unregisterReceiver(loggedInBroadcastReceiver)
        unregisterReceiver(loginCancelBroadcastReceiver)
        if (this::closeSystemDialogsIntentReceiver.isInitialized) {
            unregisterReceiver(closeSystemDialogsIntentReceiver)
        }
    }


}
