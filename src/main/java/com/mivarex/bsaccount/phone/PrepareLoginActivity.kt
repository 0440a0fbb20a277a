/*
 * Chooses between the quick phone login and the ordinary login screen after the user accepts the
 * agreement dialog. `initStart` first sends the user straight to the ordinary screen when there is
 * no IMEI, or when a recent config answer was "no". Otherwise it starts a coroutine that runs
 * `prepareLoginInitStart`. Two rendezvous channels hand permission and phone-info outcomes to that
 * suspending code. The last config answer and its time are kept in companion fields, which all
 * instances share. Backing out or destroying the activity while the job runs cancels it and
 * broadcasts a login-cancelled action.
 */
package com.mivarex.bsaccount.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.ui.dialog.UserAgreeDialog
import com.mivarex.bsaccount.utils.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.cmic.sso.sdk.auth.AuthnHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PrepareLoginActivity : BaseMiActivity() {
    /**
     * This is lazy, so the helper is created only on the first phone-info request.
     */
    private val authnHelper by lazy { AuthnHelper.getInstance(this) }
    private val mBSAccountRepository: BSAccountRepository by lazy {
        Injection.provideAccountRepository(applicationContext)
    }
    /**
     * These channels have no buffer, so each `send` waits until a receiver takes the value.
     */
    val permissionResultChannel = Channel<Boolean>()
    val getQuickPhoneInfoResultChannel = Channel<Boolean>()
    /**
     * This is set only when both early exits in `initStart` are skipped, which is why `onDestroy`
     * and `onBackPressed` check `isInitialized` first.
     */
    lateinit var runJob: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepare_login)

        // Accepting the dialog runs `initStart`; refusing it closes the activity with the
        // cancellation broadcast.
        UserAgreeDialog(this, { initStart() }, { close() }).show()
    }

    private fun initStart() {
        if (TextUtils.isEmpty(DeviceUtils.getIMEI())) {
            jumpToSimpleLogin()
            return //-- 如果IMEI都没有，则直接到普通登录页
        }
        // The window is 2 h (7,200,000 ms). For example, if a "no" was cached at time T and this
        // check runs at T+1h, then T > T+1h−2h, so the network is skipped.
        if (netOpenConfigCache && netOpenConfigRequestTime > System.currentTimeMillis() - 2 * 60 * 60 * 1000) {
            //-- 如果优先获取流量为false，则本地缓存，在两个小时之内，则不再请求
            jumpToSimpleLogin()
            return
        }
        //-- 这里同步化处理
        runJob = GlobalScope.launch {
            prepareLoginInitStart(this@PrepareLoginActivity)
        }
    }

    internal fun doRequestPhoneInfo() {
        // The overtime is 4 × 1000 = 4000 ms.
        authnHelper.setOverTime(4 * 1000L)
        authnHelper.getPhoneInfo(
            "YOUR_APP_ID",
            "YOUR_APP_KEY",
            phoneInfoListener(this),
            1
        )
    }

    /**
     * Returns true only when `come_in` is 1. The cache stores the opposite, so only a "no" answer
     * is remembered for the 2-hour window. On an exception the result is false and the cache is
     * cleared, so the next entry asks again. The request time is updated in both cases.
     */
    internal suspend fun getNetOpenConfig(): Boolean {
        //-- 网络配置信息请求
        var result = false
        try {
            val resp = mBSAccountRepository.loginCountConfig()
            result = resp.data.come_in == 1
            netOpenConfigCache = !result
        } catch (e: Exception) {
            e.printStackTrace()
            netOpenConfigCache = false
        }

        netOpenConfigRequestTime = System.currentTimeMillis()

        return result
    }

    /**
     * Suspends until some caller sends on `getQuickPhoneInfoResultChannel`.
     */
    internal suspend fun getQuickPhoneInfo(): Boolean = getQuickPhoneInfoResultChannel.receive()

    internal fun jumpToQuickLogin() {
        LogUtils.i(TAG, "jumpToQuickLogin")
        startActivity(QuickLoginActivitySimple::class.java)
        finish()
    }

    internal fun jumpToSimpleLogin() {
        LogUtils.i(TAG, "jumpToSimpleLogin")
        // `req_type` 2 opens `LinkPhoneActivity`; any other value, or a missing one, opens
        // `SimpleLoginActivity`.
        startActivity(if (intent.getIntExtra("req_type", 0) == 2) LinkPhoneActivity::class.java else SimpleLoginActivity::class.java)
        finish()
    }


    /**
     * Copies all of this activity's extras, including `req_type`, onto the next screen's intent.
     */
    fun startActivity(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        intent.putExtras(getIntent())
        startActivity(intent)
        overridePendingTransition(0, 0);
    }

    companion object {
        private const val TAG = "PrepareLoginActivity"

        /**
         * These companion fields live for the whole process and are shared by every instance of
         * this activity.
         */
        private var netOpenConfigCache = false
        private var netOpenConfigRequestTime = System.currentTimeMillis()

        private const val REQ_FEATURES_PERMISSIONS = 100
    }


    /**
     * Returns true only when `READ_PHONE_STATE` is already granted. Otherwise it requests the
     * permission and returns false, and the answer arrives in `onRequestPermissionsResult`.
     */
    internal fun requestPermission(): Boolean {
        var allPermissionGranted = true
        val permissions = ArrayList<String>()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (permissions.size > 0) {
            allPermissionGranted = false
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                REQ_FEATURES_PERMISSIONS
            )
        }
        return allPermissionGranted
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_FEATURES_PERMISSIONS) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    println("=== Permission Granted: " + permissions[i])
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    System.out.println("=== Permission Denied: " + permissions[i])
                }
            }
            // Sends true whether the permission was granted or denied. The send runs in a
            // coroutine because it suspends until a receiver takes it.
            GlobalScope.launch() {
                permissionResultChannel.send(true)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A finished job means the activity already navigated onward, so the cancel and the
        // broadcast happen only while the job is still running.
        if (::runJob.isInitialized && runJob.isActive) {
            runJob.cancel()
            close()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (::runJob.isInitialized && runJob.isActive) {
            runJob.cancel()
            close()
        }

    }

    /**
     * Finishes the activity and broadcasts the login-cancelled action to any registered receivers.
     */
    private fun close() {
        finish()
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED"
        sendBroadcast(intent)
    }
}
