/*
 * Runs a screen that collects a phone number and an SMS verification code and passes them to a
 * presenter to bind an account. The activity is the View half of BindSharkContract. Text watchers
 * and editor actions send every edit to the presenter's validate methods. The presenter calls back
 * into the show, hide and toast methods to drive button states and messages. An SMS content
 * observer fills in the code field, gated by lastRequestCodeTime, which is opened when a code is
 * requested and closed again after each autofill. The screen ends with an activity result (OK on
 * bind success, CANCELED on back or up) plus broadcasts, and onDestroy releases what onCreate
 * registered.
 */
package com.mivarex.bsaccount.ui

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import cn.iwgang.countdownview.CountdownView

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import org.json.JSONObject

class BindSharkActivity : BaseMiActivity(), BindSharkContract.View {
    /**
     * Read once in onCreate and used only to choose fullscreen mode in landscape.
     */
    private var orientation: Int? = null
    /**
     * This class never assigns it. It is set as a side effect of constructing BindSharkPresenter
     * in onCreate, so reading it before that construction throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mPresenter: BindSharkContract.Presenter
    /**
     * Fixed calling code sent with every code request and bind call. showPrefix also falls back to
     * it, so showPrefix(null) formats R.string.numbers_prefix with 86.
     */
    private val mNumbersPrefix: Int = 86
    /**
     * Copies of the two input fields, refreshed in afterTextChanged. Editor actions and button
     * clicks read these instead of the views, and both start empty, so validation sees "" until
     * the user types.
     */
    private var mNumbers: String = ""
    private var mVerificationCode: String = ""

    /**
     * Both are lateinit, and onDestroy checks isInitialized before releasing them, so teardown
     * does not throw if onCreate stopped before assigning them.
     */
    lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver
    lateinit var captchaObserver: CaptchaObserver


    private val REQ_FEATURES_PERMISSIONS = 100
    /**
     * Filled from intent extras in initData and left as empty strings when an extra is absent.
     */
    private var unionId = ""
    private var nickName = ""
    private var avatar = ""

    /**
     * Long.MAX_VALUE means no code has been requested. No SMS date can be greater than it, so
     * autofill stays off until showResendWaitingButton stores the current time. For example, with
     * a request at time T, an SMS dated T+5000 is filled in and one dated T-1 is ignored.
     */
    private var lastRequestCodeTime: Long = Long.MAX_VALUE

    /**
     * Lets the presenter check whether this view is still usable; it returns false once finish()
     * has been called.
     */
    override fun isActive(): Boolean {
        return !isFinishing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        // The fullscreen flag is set before setContentView so the layout is first measured without
        // the status bar.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_bind_shark)
        // initData runs before initViews and before the presenter exists, so unionId and nickName
        // are ready before any listener can call bindSharkWithXm.
        initData()
        initViews()
        // the presenter attaches itself to this view
        BindSharkPresenter(
            this,
            Injection.provideAccountRepository(applicationContext)
        )

        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        closeSystemDialogsIntentReceiver =
            CloseSystemDialogsIntentReceiver(this)
        // The receiver is given this activity and is unregistered in onDestroy.
        registerReceiver(closeSystemDialogsIntentReceiver, filter)

        // The listener only accepts messages dated strictly after the last code request, so older
        // SMS already on the device never overwrite the field.
        captchaObserver = SmsCaptcha.with(applicationContext).onReceive(object : CaptchaObserver.CaptchaListener {
                override fun onCaptchaReceived(code: String, date: Long) {
                    if(date > lastRequestCodeTime){
                        (findViewById<EditText>(R.id.verificationCodeET)).setText(code)
                        (findViewById<EditText>(R.id.verificationCodeET)).requestFocus()
                        (findViewById<EditText>(R.id.verificationCodeET)).setSelection(code.length)
                        // Closes the gate again, so a second message arriving before a new request
                        // is not filled in.
                        lastRequestCodeTime = Long.MAX_VALUE
                    } else {
                        Log.i(BindSharkActivity.TAG, "has not requested code")
                    }
                }
            }).createAndRegister()

        // start() is called only after the presenter constructor has assigned mPresenter; moving
        // it above the construction would throw.
        mPresenter.start()
        requestPermission()

        contentResolver.registerContentObserver(
            Uri.parse("content://sms/"),
            true, captchaObserver
        )
    }

    /**
     * Each extra falls back to "" when the intent or the key is missing, so later calls never pass
     * null.
     */
    private fun initData() {
        val intent = intent
        if (intent != null) {
            unionId = intent.getStringExtra("unionId") ?: ""
            nickName = intent.getStringExtra("nickName") ?: ""
            avatar = intent.getStringExtra("avatar") ?: ""
        }
    }

    /**
     * Collects only the permissions among READ_PHONE_STATE and READ_SMS that are not yet granted.
     * If both are granted, nothing is requested; otherwise the answer comes back in
     * onRequestPermissionsResult under REQ_FEATURES_PERMISSIONS.
     */
    private fun requestPermission() {
        val permissionList: MutableList<String> = ArrayList()
        if (ActivityCompat.checkSelfPermission(
                this@BindSharkActivity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ActivityCompat.checkSelfPermission(
                this@BindSharkActivity,
                Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.READ_SMS)
        }
        if (permissionList.size > 0) {
            val permissions = permissionList.toTypedArray()
            ActivityCompat.requestPermissions(
                this@BindSharkActivity,
                permissions,
                REQ_FEATURES_PERMISSIONS
            )
        }
    }

    /**
     * Wires each widget to the presenter. The listeners only call mPresenter when the user acts,
     * which happens after onCreate has created the presenter.
     */
    private fun initViews() {
        this.actionBar?.setDisplayHomeAsUpEnabled(true) // 将Home键设置为可以点击的
        this.actionBar?.setTitle(R.string.account_number)
        findViewById<TextView>(R.id.prefixTV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPresenter.chooseInternationalPrefix()
            }
        })
        (findViewById<EditText>(R.id.numbersET)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            // Both validations run on every edit of either field, so the presenter always judges
            // the number and the code together when it updates the button states.
            override fun afterTextChanged(s: Editable?) {
                mNumbers = s.toString()
                mPresenter.validateNumbers(mNumbers)
                mPresenter.validateVerificationCode(mVerificationCode)
            }

        })
        (findViewById<EditText>(R.id.numbersET)).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The IME "next" action on the number field requests a code when the number is
                // valid and shows a toast otherwise. It returns true to consume the action; any
                // other action returns false and keeps its default handling.
                return if(actionId==EditorInfo.IME_ACTION_NEXT) {
                    Log.i(BindSharkActivity.TAG, "actionId="+actionId)
                    if (mPresenter.validateNumbers(mNumbers)) {
                        mPresenter.sendVerificationCodeReq(mNumbersPrefix, mNumbers)
                    } else {
                        ToastUtils.showShort(R.string.invalid_numbers)
                    }
                    true
                } else {
                    false
                }

            }
        })
        (findViewById<EditText>(R.id.numbersET)).onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus) {
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_inputting)
                } else {
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }

        }
        (findViewById<EditText>(R.id.verificationCodeET)).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                mVerificationCode = s.toString()
                mPresenter.validateVerificationCode(mVerificationCode)
                mPresenter.validateNumbers(mNumbers)
            }
        })
        (findViewById<EditText>(R.id.verificationCodeET)).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On the IME "send" action, valid input starts the bind and returns false, so the
                // action is not consumed. Invalid input shows a toast and returns true, which
                // consumes it.
                return if (actionId == EditorInfo.IME_ACTION_SEND) {
                    val validNumbers: Boolean = (mPresenter.validateNumbers(mNumbers))
                    val validVerificationCode: Boolean =
                        (mPresenter.validateVerificationCode(mVerificationCode) == true)
                    if (validVerificationCode && validNumbers) {
                        // 登录
                        bindSharkWithXm(
                            mNumbersPrefix,
                            mNumbers,
                            mVerificationCode,
                            unionId
                        )
                        false
                    } else {
                        ToastUtils.showShort(R.string.invalid_login_info)
                        true
                    }
                } else {
                    false
                }
            }
        })
        (findViewById<EditText>(R.id.verificationCodeET)).onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus) {
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_inputting)
                } else {
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }

        }
        // The presenter decides what clearing means; it reaches the view again through
        // clearNumbersOfInputBox.
        findViewById<ImageView>(R.id.clearBtnIV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPresenter.clearNumbers()
            }
        })
        findViewById<TextView>(R.id.reqSmsCodeTV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPresenter.sendVerificationCodeReq(mNumbersPrefix, mNumbers)
            }
        })
        // When the 60-second countdown started in showResendWaitingButton ends, the presenter
        // decides how to restore the request button.
        findViewById<CountdownView>(R.id.countdown).setOnCountdownEndListener(object : CountdownView.OnCountdownEndListener{
            override fun onEnd(cv: CountdownView?) {
                mPresenter.showResendButton()
            }
        })
        DisplayUtils.setCommonOperationBtnStyle(this, findViewById<TextView>(R.id.tv_bind_shark))
        // Unlike the IME "send" path, this click does no local validation. It relies on the
        // button's enabled state, which the presenter sets through showNormalLoginButton and
        // showDisabledLoginButton.
        findViewById<TextView>(R.id.tv_bind_shark).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                bindSharkWithXm(
                    mNumbersPrefix,
                    mNumbers,
                    mVerificationCode,
                    unionId
                )
            }
        })
        val userAgreementTextView: TextView = findViewById(R.id.policyTV)
        CommonUtil.setUserAgreementTextView(this, userAgreementTextView)
    }

    /**
     * Forwards to the presenter with a fixed platform constant and the nickName taken from the
     * launch intent.
     */
    private fun bindSharkWithXm(
        numbersPrefix: Int,
        numbers: String,
        verificationCode: String,
        unionId: String
    ) {
        mPresenter.bindShark(numbersPrefix, numbers, verificationCode, unionId, PlatformConstants.PLATFORM_XIAOMI, nickName)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Each result is only printed, so granting or denying changes no state here. Request codes
        // other than REQ_FEATURES_PERMISSIONS go to the superclass.
        if (requestCode == REQ_FEATURES_PERMISSIONS) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    println("=== Permission Granted: " + permissions[i])
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    println("=== Permission Denied: " + permissions[i])
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Back and up both tell the presenter to cancel first, then finish with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        mPresenter.cancel()
        cancelAndFinish()
    }

    override fun onNavigateUp(): Boolean {
        mPresenter.cancel()
        cancelAndFinish()
        return true
    }

    /**
     * Touches reported as ACTION_OUTSIDE are logged and consumed, so they never reach the
     * superclass handler.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if(MotionEvent.ACTION_OUTSIDE == it.action) {
                Log.i(TAG, "on touch outside")
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun showPrefix(prefix: Int?) {
        this.findViewById<TextView>(R.id.prefixTV).setText(
            StringUtils.getString(
                R.string.numbers_prefix, prefix ?:
                mNumbersPrefix
            )
        )
    }

    /**
     * Only logs a warning, so the prefix stays at mNumbersPrefix.
     */
    override fun openPrefixChooser() {
        LogUtils.w(TAG, "current version do NOT support")
    }

    /**
     * The timestamp is stored on the calling thread before the UI work is posted, which opens the
     * autofill gate at once. The view changes go through runOnUiThread so they run on the main
     * thread whatever thread the presenter calls from. The countdown lasts 60 * 1000 = 60000 ms.
     */
    override fun showResendWaitingButton() {
        lastRequestCodeTime = System.currentTimeMillis()
        runOnUiThread(object: Runnable {
            override fun run() {
                findViewById<CountdownView>(R.id.countdown).start(60 * 1000)
                findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.reqSmsCodeTV)).let {
                    it.isEnabled = false
                    it.text = getString(R.string.btn_re_req_sms)
                }
                findViewById<EditText>(R.id.verificationCodeET).requestFocus()
            }
        })
    }

    /**
     * Re-enables the request button but keeps the resend label that showResendWaitingButton gave
     * it.
     */
    override fun hideResendWaitingButton() {
        findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.GONE
        (findViewById<TextView>(R.id.reqSmsCodeTV)).let {
            it.isEnabled = true
        }
    }

    override fun showEmptyVerificationCodeInputBox() {
        TODO("not implemented")
    }

    override fun showPolicyHint() {
        TODO("not implemented")
    }

    override fun clearNumbersOfInputBox() {
        findViewById<EditText>(R.id.numbersET).text.clear()
    }

    override fun showNormalReqVerificationCodeButton() {
        Log.i(TAG, "showNormalReqVerificationCodeButton")
        (findViewById<TextView>(R.id.reqSmsCodeTV)).let {
            it.isEnabled = true
            it.text = getString(R.string.btn_req_sms)
        }
    }

    /**
     * Disables the button and also puts the initial request label back, so the label never stays
     * on the resend text while disabled.
     */
    override fun showDisabledReqVerificationCodeButton() {
        Log.i(TAG, "showDisabledReqVerificationCodeButton")
        (findViewById<TextView>(R.id.reqSmsCodeTV)).let {
            it.isEnabled = false
            it.text = getString(R.string.btn_req_sms)
        }
    }

    override fun hideLegalVerificationCodeSign() {
    }

    override fun showLegalVerificationCodeSign(legal: Boolean?) {
    }

    /**
     * An implicit broadcast with a fixed action string and no extras.
     */
    override fun sendCancelledBroadcast() {
        val cancelIntent: Intent = Intent()
        cancelIntent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED"
        sendBroadcast(cancelIntent)
    }

    /**
     * Returns RESULT_OK with the extra bind_success=true to the caller, then closes without an
     * exit animation.
     */
    override fun onBindSuccess() {
        ToastUtils.showShort(R.string.bind_success)
        val bindSucIntent: Intent = Intent()
        bindSucIntent.putExtra("bind_success", true)
        setResult(RESULT_OK, bindSucIntent)
        close()
    }

    override fun sendBindMsg() {
        val bindIntent: Intent = Intent()
        bindIntent.action = "com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND"
        // also deliver to receivers in the background
        bindIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(bindIntent)
    }

    /**
     * Reports an analytics event tagged with the package, the account id, page 3 and the string
     * "false" for oauth. Any exception while building or sending it is printed and ignored, so the
     * LOGIN_OK broadcast is still sent.
     */
    override fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String) {
        try {
            val event = JSONObject()
            event.put("package", packageName)
            event.put("account", sharkId)
            event.put("oauth", "false")
            event.put("page", 3)
            BsEventAgent.getInstance(getApplicationContext()).onEvent(1610000L,
                event.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val loginIntent: Intent = Intent()
        loginIntent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
        // also deliver to receivers in the background
        loginIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(loginIntent)
    }

    override fun toastMsg(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastNumbersBlank() {
        ToastUtils.showShort(getString(R.string.write_numbers))
    }

    override fun toastVerificationCodeBlank() {
        ToastUtils.showShort(getString(R.string.write_verification_code))
    }

    override fun showNormalLoginButton() {
        (findViewById<TextView>(R.id.tv_bind_shark)).let {
            it.isEnabled = true
        }
    }

    override fun showDisabledLoginButton() {
        (findViewById<TextView>(R.id.tv_bind_shark)).let {
            it.isEnabled = false
        }
    }

    override fun toastInvalidNumbers() {
        ToastUtils.showShort(R.string.invalid_numbers)
    }

    override fun toastExpiredVerificationCode() {
        TODO("not implemented")
    }

    override fun toastVerificationCodeSent() {
        ToastUtils.showShort(R.string.verification_code_sent)
    }

    override fun toastInvalidVerificationCode() {
        ToastUtils.showShort(R.string.invalid_verification_code)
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

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastRequestTimeout() {
        TODO("not implemented")
    }

    override fun toastLoggedIn() {
        ToastUtils.showShort(R.string.logged_in)
    }

    override fun toastWebServiceError() {
        ToastUtils.showShort(R.string.web_service_error)
    }

    override fun toastInternalError() {
        ToastUtils.showShort(R.string.internal_err)
    }

    override fun toastPhoneAlreadyBounded() {
        ToastUtils.showShort(R.string.phone_already_bounded)
    }

    override fun showClearBtn() {
        findViewById<ImageView>(R.id.clearBtnIV).let {
            it.visibility = View.VISIBLE
        }
    }

    override fun hideClearBtn() {
        findViewById<ImageView>(R.id.clearBtnIV).let {
            it.visibility = View.GONE
        }
    }

    /**
     * setResult must come before finish() for the caller to receive RESULT_CANCELED.
     */
    override fun cancelAndFinish() {
        setResult(RESULT_CANCELED)
        close()
    }

    override fun close() {
        Log.i(TAG, "close")
        // Zero animation resources suppress the transition that finish() would otherwise play.
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * super.onDestroy runs first, and then each registration from onCreate is released only if its
     * lateinit field was actually assigned.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
        if (::closeSystemDialogsIntentReceiver.isInitialized) {
            unregisterReceiver(closeSystemDialogsIntentReceiver)
        }
        if (::captchaObserver.isInitialized) {
            captchaObserver.unregister()
        }
    }

    companion object{
        /**
         * Log tag shared by the listeners and the view callbacks.
         */
        const val TAG = "BindSharkActivity"
    }

}
