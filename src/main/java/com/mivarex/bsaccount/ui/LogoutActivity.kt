/*
 * Runs the account logout screen: the user asks for an SMS code, types it and confirms logout.
 * Each click goes to the presenter, which calls back into the view methods here to change buttons,
 * show toasts or close. onCreate builds the presenter, which binds itself to mPresenter. start()
 * then fills in the phone number, sharkId and token that the click handlers pass along. A sent
 * code starts a 60-second countdown, and after a logout the screen posts an analytics event and
 * returns the outcome as a result extra.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.iwgang.countdownview.CountdownView
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.ToastUtils
import org.json.JSONObject

/** 注销界面
 *
 * // 发送验证码请求
 * 请求时按钮不可点击，样式显示为<<发送验证码>>
 * 发送成功后显示60秒倒计时，按钮不可点击，显示<<重新发送>>
 * 倒计时结束后<<重新发送>>可点击
 *
 * // 注销
 * 1. 当验证码输入框输入达指定长度后，显示注销按钮
 * 2. 注销按钮点击后，根据注销结果，进行Toast等提示
 * 3. 清理本地数据
 */

class LogoutActivity : BaseMiActivity(), LogoutContract.View {

    override lateinit var mPresenter: LogoutContract.Presenter

    /**
     * Empty until showUserInfo runs from mPresenter.start() in onCreate; the click handlers read
     * these at click time, so they get the values set there.
     */
    private var sharkId = ""
    private var token = ""


    private val TAG = "LogoutActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)
        setFinishOnTouchOutside(false)
        // Constructing the presenter assigns it to mPresenter in its init block, so this must come
        // before mPresenter.start(); otherwise the lateinit property would throw on access.
        LogoutPresenter(this, Injection.provideAccountRepository(applicationContext))
        mPresenter.start()
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.reqSmsCodeTV).setOnClickListener {
            mPresenter.sendVerificationCodeReq(sharkId, token)
        }
        // When the countdown ends, the presenter hides it and re-enables the request button.
        findViewById<CountdownView>(R.id.countdown).setOnCountdownEndListener {
            mPresenter.showResendButton()
        }
        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            mPresenter.cancel()
        }
        findViewById<EditText>(R.id.numbersET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Re-reads the whole field on each edit; the presenter enables logout only for
                // text longer than one character, so "7" keeps it disabled and "72" enables it.
                mPresenter.showLogoutBtn(findViewById<EditText>(R.id.numbersET).text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }


        })
        findViewById<EditText>(R.id.numbersET).setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus) {
                findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_inputting)
            }
        }
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            mPresenter.logoutOnService(
                findViewById<EditText>(R.id.numbersET).text.toString(),
                sharkId,
                token
            )
        }
        actionBar?.hide()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back also calls the presenter's cancel, which calls close with result code 9.
        mPresenter.cancel()
    }
    override fun showNormalReqVerificationCodeButton() {
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = true
        findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_req_sms)
    }

    override fun toastVerificationCodeSent() {
        ToastUtils.showShort(R.string.verification_code_sent)
    }

    override fun toastTwoReqLeftToday() {
        ToastUtils.showShort(R.string.code_two_time)
    }

    override fun toastOneReqLeftToday() {
        ToastUtils.showShort(R.string.code_one_time)
    }

    override fun toastLastReqToday() {
        ToastUtils.showShort(R.string.code_last_time)
    }

    override fun toastTooManyReqToday() {
        ToastUtils.showShort(R.string.too_many_req)
    }

    override fun toastInvalidNumbers() {
        ToastUtils.showShort(R.string.invalid_numbers)
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun hideLogoutBtn() {
        findViewById<Button>(R.id.logoutBtn).isEnabled = false
    }

    override fun showLogoutBtn() {
        findViewById<Button>(R.id.logoutBtn).isEnabled = true
    }

    override fun toastInvalidVerificationCode() {
        ToastUtils.showShort(R.string.invalid_verification_code)
    }

    /**
     * Only the log gets the server's code and message; the user sees one generic failure string.
     */
    override fun showLogoutFail(code: Int, msg: String) {
        Log.e(TAG, "code = $code --- msg = $msg")
        Toast.makeText(this, getString(R.string.logout_fail), Toast.LENGTH_SHORT).show()
    }

    /**
     * Success only starts clearing local data; the screen closes later, once the presenter's
     * repository logout completes.
     */
    override fun showLogoutSuccess() {
        mPresenter.clearLocalData()
    }

    override fun showResendWaitingButton() {

        // runOnUiThread runs the block at once when already on the UI thread, as with the
        // presenter's main-thread observer, and posts it otherwise.
        runOnUiThread {
            // 60 * 1000L is 60000 ms, the 60-second wait before a resend is allowed.
            findViewById<CountdownView>(R.id.countdown).start(60 * 1000L)
            findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = false
            findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_re_req_sms)
        }
    }

    override fun hideResendWaitingButton() {
        findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.GONE
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = true
    }

    /**
     * The activity result is always RESULT_OK; the real outcome travels in the "result" extra,
     * which the presenter sets to 10 after a completed logout and 9 on cancel.
     */
    override fun close(resultCode: Int) {
        val intent = Intent()
        intent.putExtra("result", resultCode)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun showDisabledReqVerificationCodeButton() {
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = false
        findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_req_sms)
    }

    override fun showUserInfo(phoneNum: String, sharkId: String, token: String) {
        findViewById<TextView>(R.id.tv_user_id).text = getString(R.string.cellphone_number, phoneNum)
        this.sharkId = sharkId
        this.token = token
    }

    /**
     * Exceptions while building or sending the event are caught and printed, so the presenter's
     * following close call still runs.
     */
    override fun postLogout() {
        try{
            val extMsgJson = JSONObject()
            extMsgJson.put("package", packageName)
            extMsgJson.put("account", sharkId)
            BsEventAgent.getInstance(applicationContext).onEvent(
                1610001L, extMsgJson.toString()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
