/*
 * Runs a two-step phone sign-in screen that confirms an account for the system account manager:
 * the user enters a phone number, then a code sent by SMS. The activity reads the target account
 * from its launching intent and passes every click and text change to the presenter. The presenter
 * answers through the View methods, which switch steps, toggle buttons and show toasts. authStep
 * and verifiedPhoneNumber hold the step state. verifySuccess or a back press sets the result
 * bundle returned to the account manager, then finishes.
 */
package com.mivarex.bsaccount.ui

import android.accounts.Account
import android.accounts.AccountAuthenticatorActivity
import android.accounts.AccountManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.source.local.am.BsAccountService
import com.mivarex.bsaccount.injection.Injection
import com.blankj.utilcode.util.ToastUtils

import kotlinx.android.synthetic.main.activity_bs_acccount_authenticator.*

class BSAccountAuthenticatorActivity : AccountAuthenticatorActivity(), BSAccountAuthenticatorContract.View {
    override lateinit var mPresenter: BSAccountAuthenticatorContract.Presenter
    // Prefix value passed alongside the number to every code request and login call; the typed
    // number is sent without it.
    private val mNumbersPrefix = 86
    private lateinit var account : Account
    private var options : Bundle? = null
    private var phoneNum = ""
    private var sharkId = ""
    private var token = ""

    // Set only by showReqVerificationCodeView; while it is empty, the resend link and step 1
    // refuse to proceed and show the invalid-number toast.
    private var verifiedPhoneNumber = ""
    // Picks what confirmBtn does: step 0 requests a code for the typed text, step 1 logs in with
    // the typed text as the code. It moves to step 1 only in showReqVerificationCodeView and never
    // goes back.
    private var authStep =AUTH_STEP_PHONE_VALIDATE

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_bs_acccount_authenticator)
        initData()
        initView()
        // The presenter registers itself with this view
        BSAccountAuthenticatorPresenter(this, Injection.provideAccountRepository(applicationContext))
        // start() reads mPresenter, which is lateinit and assigned only by the presenter
        // constructor above; swapping these two lines would throw
        // UninitializedPropertyAccessException.
        mPresenter.start()
    }

    private fun initData(){
        // Requires the launching intent to carry the account under KEY_ACCOUNT; verifySuccess
        // later reads its name and type.
        account = intent.getParcelableExtra(BsAccountService.KEY_ACCOUNT)
        options = intent.getBundleExtra(BsAccountService.KEY_OPTIONS)
    }

    private fun initView(){
        actionBar?.hide()
        // Resend always reuses the number already accepted, not the field text, which holds the
        // code once step 1 begins.
        reqSmsCodeTV.setOnClickListener {
            if(!TextUtils.isEmpty(verifiedPhoneNumber)){
                mPresenter.getPhoneValidateCode(mNumbersPrefix, verifiedPhoneNumber)
            }else{
                toastInvalidNumbers()
            }
        }

        //添加倒计时结束事件
        countdown.setOnCountdownEndListener {
            // The presenter decides how to restore the request link when the countdown ends.
            mPresenter.showResendButton()
        }


        cancelBtn.setOnClickListener {
            finish()
        }

        numbersET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The same field holds the number in step 0 and the code in step 1, so the
                // presenter sees the full text after every change of either and can enable or
                // disable confirmBtn.
                mPresenter.changeConfirmBtnState(numbersET.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        numbersET.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                numbersLL.setBackgroundResource(R.drawable.bg_information_inputting)
            }else{
                numbersLL.setBackgroundResource(R.drawable.bg_information_normal)
            }
        }

        confirmBtn.setOnClickListener {
            when(authStep){
                // No check is made here; the raw field text goes straight to the presenter.
                AUTH_STEP_PHONE_VALIDATE -> mPresenter.getPhoneValidateCode(mNumbersPrefix, numbersET.text.toString())
                AUTH_STEP_CODE_VALIDATE ->{
                    if(!TextUtils.isEmpty(verifiedPhoneNumber)){
                        // Sends the number confirmed in step 0 together with the field text as the
                        // code.
                        mPresenter.login(mNumbersPrefix, verifiedPhoneNumber, numbersET.text.toString())
                    }else{
                        toastInvalidNumbers()
                    }
                }
            }
        }
    }


    // Keeps all three values in fields but shows only the phone number.
    override fun showUserInfo(phoneNum: String, sharkId: String, token: String) {
        this.phoneNum = phoneNum
        this.sharkId = sharkId
        this.token = token
        tv_user_id.text = getString(R.string.cellphone_number, phoneNum)
    }

    override fun verifySuccess() {
        val result = Bundle()
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
        // KEY_BOOLEAN_RESULT true, with the account's name and type, tells the caller the
        // credentials were confirmed; AccountAuthenticatorActivity delivers this bundle when
        // finish() runs.
        setAccountAuthenticatorResult(result)
        finish()
    }

    override fun onBackPressed() {
        // back answers "not confirmed" rather than an error
        setAccountAuthenticatorResult(Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) })
        finish()
    }

    // Switches the screen to code entry without clearing the field; clearing is the separate
    // clearInputText call.
    override fun showReqVerificationCodeView(verifiedNumber : String) {
        btnHolder.visibility = View.VISIBLE
        numbersET.hint = getString(R.string.write_verification_code)
        this.verifiedPhoneNumber = verifiedNumber
        this.authStep = AUTH_STEP_CODE_VALIDATE
    }

    override fun clearInputText() {
        numbersET.setText("")
    }

    override fun toastMsg(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastVerificationCodeSent() {
        ToastUtils.showShort(R.string.verification_code_sent)
    }

    override fun toastPhoneVerifyError() {
        ToastUtils.showShort(R.string.phone_verify_error)
    }

    override fun showResendWaitingButton() {
        // Posts to the UI thread, so it can be called from any thread. 60 * 1000 = 60000 ms, a
        // one-minute countdown during which the request link stays disabled.
        runOnUiThread {
            countdown.start(60 * 1000)
            countdownHolderLL.visibility = View.VISIBLE
            reqSmsCodeTV.isEnabled = false
            reqSmsCodeTV.text = getString(R.string.btn_re_req_sms)
        }
    }

    override fun showNormalReqVerificationCodeButton() {
        // Same label as showDisabledReqVerificationCodeButton; the two differ only in the enabled
        // state.
        reqSmsCodeTV.isEnabled = true
        reqSmsCodeTV.text = getString(R.string.btn_req_sms)
    }

    override fun showDisabledReqVerificationCodeButton() {
        reqSmsCodeTV.isEnabled = false
        reqSmsCodeTV.text = getString(R.string.btn_req_sms)
    }

    override fun hideResendWaitingButton() {
        // Keeps the resend label set by showResendWaitingButton and only hides the countdown and
        // re-enables the link.
        countdownHolderLL.visibility = View.GONE
        reqSmsCodeTV.isEnabled = true
    }

    override fun showConfirmBtn() {
        confirmBtn.isEnabled = true
    }

    override fun hideConfirmBtn() {
        confirmBtn.isEnabled = false
    }

    override fun toastInvalidVerificationCode() {
        ToastUtils.showShort(R.string.invalid_verification_code)
    }

    override fun toastInvalidNumbers() {
        ToastUtils.showShort(R.string.invalid_numbers)
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastTooManyReqToday() {
        ToastUtils.showShort(R.string.too_many_req)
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

    override fun toastNumbersBlank() {
        ToastUtils.showShort(getString(R.string.write_numbers))
    }

    override fun toastVerificationCodeBlank() {
        ToastUtils.showShort(getString(R.string.write_verification_code))
    }

    companion object {
        /**
         * The only values of authStep; confirmBtn's when has no other branch, so any other value
         * would make a click do nothing.
         */
        const val AUTH_STEP_PHONE_VALIDATE = 0
        const val AUTH_STEP_CODE_VALIDATE = 1

    }

}
