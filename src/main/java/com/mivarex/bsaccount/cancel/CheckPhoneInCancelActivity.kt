/*
 * Runs the phone check step of account cancellation: it shows the saved phone number in a prompt
 * and, on opening, requests an SMS code and risk info at once. Each request and the final check
 * runs on a MainScope as a task function given this activity, which can reach the internal fields
 * and the methods showResendWaitingButton and goNextPage. The scope is cancelled in onDestroy, so
 * tasks stop with the page.
 */
package com.mivarex.bsaccount.cancel

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils

import kotlinx.android.synthetic.main.activity_check_phone_in_cancel.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CheckPhoneInCancelActivity : BaseMiActivity() {
    /**
     * Lazy, so applicationContext is read only on first use, after the activity is attached.
     */
    internal val mBSAccountRepository by lazy { Injection.provideAccountRepository(applicationContext) }
    internal val mBSAccountWebService by lazy { BSAccountRemoteDateSource.getInstance(applicationContext).mBSAccountWebService}
    private var phoneNum: String? = null
    /**
     * Set true on every code request and cleared only when the countdown ends; this class never
     * reads it.
     */
    internal var resetWait = false
    /**
     * goNextPage routes by its size: exactly one entry opens AccountCancelReasonActivity, zero or
     * several open AccountCancelRiskActivity.
     */
    internal val devicesList = ArrayList<String>()
    // The page's requests, cancelled when it is destroyed
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_phone_in_cancel)
        title = "\u9a8c\u8bc1\u624b\u673a\u53f7"

        val token = Injection.provideAccountRepository(this).getAccessToken()
        // Null when no token or profile is stored; the prompt then shows a placeholder instead.
        phoneNum = token?.profile?.phoneNum

        SpanUtils.with(tv_please_input_phone)
                .append("为确认身份，我们需要验证您的安全手机\n请输入安全手机")
                .append(phoneNum ?: "xxxx")
                .setForegroundColor(getColor(R.color.green_00d766))
                .append("获取的验证码短信")
                .create()


        countdown.setOnCountdownEndListener {
            resetWait = false
            countdownHolderLL.visibility = View.GONE
            reqSmsCodeTV.isEnabled = true
        }

        reqSmsCodeTV.setOnClickListener {
            requestSmsCode()
        }

        btn_next_step.setOnClickListener {
            //Check phone to next step
            checkPhone()
        }
        //request sms code when  enter check phone page
        requestSmsCode()
        // Both requests start together on page entry; neither waits for the other.
        requestRiskInfo()
    }

    private fun requestSmsCode() {
        resetWait = true
        scope.launch(Dispatchers.Main) {
            requestSmsCodeTask(this@CheckPhoneInCancelActivity)
        }
    }

    private fun requestRiskInfo() {
        scope.launch(Dispatchers.Main) {
            requestRiskInfoTask(this@CheckPhoneInCancelActivity)
        }
    }

    internal fun showResendWaitingButton(){
        // Posts to the UI thread, so it also works when called from a background thread.
        runOnUiThread {
            // 60 * 1000L is 60,000 ms, a one-minute wait before a new code can be requested.
            countdown.start(60 * 1000L)
            countdownHolderLL.visibility = View.VISIBLE
            reqSmsCodeTV.isEnabled = false
            reqSmsCodeTV.text = getString(R.string.btn_re_req_sms)
            verificationCodeRL_code.requestFocus()
        }
    }

    private fun checkPhone() {
        //Check verify code is empty or not
        if (verificationCodeET_code.length() == 0) {
            ToastUtils.showShort(getString(R.string.write_verification_code))
            return
        }
        scope.launch(Dispatchers.Main) {
            checkPhoneTask(this@CheckPhoneInCancelActivity)
        }
    }

    internal fun goNextPage(){
        val intent = Intent(this, if (devicesList.size == 1) AccountCancelReasonActivity::class.java else AccountCancelRiskActivity::class.java)
        intent.putExtra("verify_code", verificationCodeET_code.text.toString())
        intent.putStringArrayListExtra("devices", devicesList)
        startActivity(intent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

}
