/*
 * Runs a phone-linking screen: it collects a phone number and an SMS verification code, then asks
 * the presenter to link them to the account given by the launch intent's platform and unionId
 * extras. It is the view half of LinkPhoneContract. Widget events go to mPresenter, and the
 * presenter answers through the toast and show/hide callbacks below. After a successful login,
 * postLoggedIn sends a broadcast and logs two analytics events. It then either requests an auth
 * code for the calling app or opens the user information screen. Replies to the calling package go
 * through sendRespCmd, which the hasCallback flag limits to one per activity instance.
 */
package com.mivarex.bsaccount.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.iwgang.countdownview.CountdownView

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.AuthUtils
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import org.json.JSONObject

class LinkPhoneActivity : BaseMiActivity(), LinkPhoneContract.View {
    /**
     * Every sendVerificationCodeReq and linkAndLoginShark call uses this fixed prefix, and
     * showPrefix falls back to it when the presenter passes null.
     */
    private val mNumbersPrefix = 86
    private var mNumbers = ""
    private var mVerificationCode = ""
    /**
     * The presenter's constructor in onCreate assigns this, so it must run before initViews wires
     * listeners and before mPresenter.start(). Touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mPresenter: LinkPhoneContract.Presenter
    /**
     * Stays -1 when the intent has no "platform" extra. It goes unchanged to linkAndLoginShark and
     * into the "type" field of the second login analytics event.
     */
    private var platform: Int = -1
    private var unionId: String = ""
    private var scope: String? = null
    private var state: String? = null
    private var clientId: String? = ""
    private var appPackage: String? = ""
    private var redirect_uri: String = ""
    /**
     * Set only after sendRespCmd actually hands a bundle to BSCmdSenderV1. From then on, every
     * later sendOkMsg or sendErrMsg on this instance is dropped.
     */
    private var hasCallback: Boolean = false
    /**
     * Created and registered in onCreate. onDestroy checks isInitialized so that
     * unregisterReceiver is only called for a receiver that was set up.
     */
    private lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver

    /**
     * The presenter can query this and gets false once finish() has been called, including during
     * the finish that follows showUserInfo or close.
     */
    override fun isActive(): Boolean {
        return !isFinishing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        // the presenter attaches itself to this view
        LinkPhonePresenter(this, Injection.provideAccountRepository(applicationContext))

        // A missing unionId extra leaves the field as the empty string rather than null, so
        // linkAndLoginShark always receives a non-null value.
        platform = intent.getIntExtra("platform", -1)
        intent.getStringExtra("unionId")?.let {
            unionId = it
        }

        // The receiver is given this activity so it can act on it when the system broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS.
        var filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeSystemDialogsIntentReceiver = CloseSystemDialogsIntentReceiver(this)
        //注册接收器
        registerReceiver(closeSystemDialogsIntentReceiver, filter)

        initData()
        // initViews calls setContentView, and every view callback looks its widgets up with
        // findViewById, so any callback the presenter makes during start() needs the layout to
        // exist first.
        initViews()

        mPresenter.start()
    }

    private fun initData() {
        // clientId and appPackage may be null here. loginForAuthCode and sendOkMsg/sendErrMsg test
        // them with TextUtils.isEmpty, which treats null and "" alike.
        clientId = intent.getStringExtra("clientId")
        appPackage = intent.getStringExtra("appPackage")
        scope = intent.getStringExtra("_bsapi_authcmd_req_scope")
        state = intent.getStringExtra("_bsapi_authcmd_req_state")
        // Unlike scope and state, which may stay null, redirect_uri is coerced to "" so it can be
        // passed as a non-null String to mPresenter.auth.
        redirect_uri = intent.getStringExtra("_bsapi_authcmd_req_redirect_uri") ?: ""
    }

    private fun initViews() {
        setContentView(R.layout.activity_link_phone)

        actionBar?.setTitle(R.string.link_phone)
        // Keeps a dialog-styled window from closing when the user taps outside it. Leaving only
        // goes through back or up, which both abort the login first.
        setFinishOnTouchOutside(false)

        findViewById<TextView>(R.id.prefixTV).setOnClickListener {
            mPresenter.chooseInternationalPrefix()
        }

        findViewById<EditText>(R.id.numbersET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Each edit of either field re-validates both the number and the code, so the
                // presenter always judges the current pair, not just the field that changed.
                mNumbers = editable.toString()
                mPresenter.validateNumbers(mNumbers)
                mPresenter.validateVerificationCode(mVerificationCode)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // The NEXT key on the number field requests an SMS code instead of moving focus. Returning
        // true consumes the action; any other action returns false and gets default handling.
        findViewById<EditText>(R.id.numbersET).setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener if (EditorInfo.IME_ACTION_NEXT == actionId) {
                Log.i(TAG, "actionId=${actionId}")
                if (mPresenter.validateNumbers(mNumbers)) {
                    mPresenter.sendVerificationCodeReq(mNumbersPrefix, mNumbers)
                } else {
                    ToastUtils.showShort(R.string.invalid_numbers)
                }
                true
            } else false
        }

        findViewById<EditText>(R.id.numbersET).onFocusChangeListener = object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_inputting)
                }else{
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }
        }

        findViewById<EditText>(R.id.verificationCodeET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                mVerificationCode = editable.toString()
                mPresenter.validateVerificationCode(mVerificationCode)
                mPresenter.validateNumbers(mNumbers)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        findViewById<EditText>(R.id.verificationCodeET).setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener if (EditorInfo.IME_ACTION_SEND == actionId) {
                // validateVerificationCode returns a nullable Boolean, and null counts as invalid.
                // For example, numbersValid=true with codeValid=null shows the invalid-login toast
                // and does not call linkAndLoginShark.
                val numbersValid = mPresenter.validateNumbers(mNumbers)
                val codeValid = mPresenter.validateVerificationCode(mVerificationCode)
                if (codeValid != null && codeValid && numbersValid) {
                    mPresenter.linkAndLoginShark(platform, unionId, mNumbersPrefix, mNumbers, mVerificationCode)
                } else {
                    ToastUtils.showShort(R.string.invalid_login_info)
                }
                true
            } else false
        }

        findViewById<EditText>(R.id.verificationCodeET).onFocusChangeListener = object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_inputting)
                }else{
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }

        }

        findViewById<ImageView>(R.id.clearBtnIV).setOnClickListener {
            mPresenter.clearNumbers()
        }

        findViewById<TextView>(R.id.reqSmsCodeTV).setOnClickListener {
            mPresenter.sendVerificationCodeReq(mNumbersPrefix, mNumbers)
        }

        findViewById<CountdownView>(R.id.countdown).setOnCountdownEndListener(object : CountdownView.OnCountdownEndListener {
            // When the countdown reaches zero, the presenter decides how the request button should
            // look again.
            override fun onEnd(cv: CountdownView?) {
                mPresenter.showResendButton()
            }
        })

        DisplayUtils.setCommonOperationBtnStyle(this, findViewById<Button>(R.id.loginBtn))
        // Unlike the IME SEND path, this passes the current values straight to the presenter
        // without the local validity check.
        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            mPresenter.linkAndLoginShark(platform, unionId, mNumbersPrefix, mNumbers, mVerificationCode)
        }
        CommonUtil.setUserAgreementTextView(this, findViewById<TextView>(R.id.policyTV))
    }

    /**
     * Aborting and cancelling the presenter's work before navigating keeps it from calling back
     * into a finishing activity.
     */
    override fun onNavigateUp(): Boolean {
        mPresenter.abortLogin()
        mPresenter.cancel()
        return super.onNavigateUp()
    }

    override fun showUserInfo() {
        val intent = Intent(this, UserInformationActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing UserInformationActivity to the top if one is
        // in the task. Calling finish() removes this screen so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent)
        finish()
    }

    override fun sendBindMsg() {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND"
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)
    }

    /**
     * The broadcast comes first, then two analytics events, each in its own try so a JSON or SDK
     * failure in one does not skip the other or the auth/user-info step that follows.
     */
    override fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String) {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)

        try {
            val event = JSONObject()
            // The elvis operator falls back only on null. An appPackage of "" is logged as "", not
            // as this app's packageName.
            event.put("package", appPackage ?: packageName);
            event.put("account", sharkId);
            event.put("oauth", "false");
            event.put("page", 4);
            BsEventAgent.getInstance(applicationContext).onEvent(1610000L, event.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val event = JSONObject()
            event.put("page", 1)
            event.put("type", platform)
            BsEventAgent.getInstance(applicationContext).onEvent(1610002L, event.toString());
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (loginForAuthCode()) {
            // clientId!! cannot throw here, because loginForAuthCode returned true only if
            // TextUtils.isEmpty(clientId) was false, which rules out null.
            mPresenter.auth(clientId!!, redirect_uri, state, scope)
        } else {
            showUserInfo()
            LogUtils.i(TAG, "empty params")
        }
    }

    override fun loginForAuthCode(): Boolean {
        // Both extras must be present and non-empty. For example, clientId="x" with
        // appPackage=null returns false, and postLoggedIn goes to showUserInfo.
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(appPackage)
    }

    override fun toastNumbersBlank() {
        ToastUtils.showShort(getString(R.string.write_numbers))
    }

    override fun toastVerificationCodeBlank() {
        ToastUtils.showShort(getString(R.string.write_verification_code))
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastInvalidNumbers() {
        ToastUtils.showShort(R.string.invalid_numbers)
    }

    override fun toastVerificationCodeSent() {
        ToastUtils.showShort(R.string.verification_code_sent)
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

    override fun toastMsg(msg: String) {
        // Empty messages are ignored, so the presenter can pass a blank server message without
        // showing an empty toast.
        if (!TextUtils.isEmpty(msg)) ToastUtils.showShort(msg)
    }

    override fun toastInvalidVerificationCode() {
        ToastUtils.showShort(R.string.invalid_verification_code)
    }

    override fun toastPhoneAlreadyBounded() {
        ToastUtils.showShort(R.string.phone_already_bounded)
    }

    override fun toastBindSuccess() {
        ToastUtils.showShort(R.string.bind_success)
    }

    override fun showPolicyHint() {
        TODO("not implemented")
    }

    override fun showNormalLoginButton() {
        findViewById<Button>(R.id.loginBtn).isEnabled = true
    }

    override fun showDisabledLoginButton() {
        findViewById<Button>(R.id.loginBtn).isEnabled = false
    }

    override fun showClearBtn() {
        findViewById<ImageView>(R.id.clearBtnIV).visibility = View.VISIBLE
    }

    override fun hideClearBtn() {
        findViewById<ImageView>(R.id.clearBtnIV).visibility = View.GONE
    }

    override fun showResendWaitingButton() {
        // The body is posted to the UI thread, so callers on other threads can use this. It starts
        // a 60000 ms (60 s) countdown, disables the request button, relabels it as a re-request
        // and moves focus to the code field.
        runOnUiThread {
            findViewById<CountdownView>(R.id.countdown).start(60000L)
            findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = false
            findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_re_req_sms)
            findViewById<EditText>(R.id.verificationCodeET).requestFocus()
        }
    }

    override fun hideResendWaitingButton() {
        // Re-enables the request button but keeps whatever label it had, normally the re-request
        // text set when the countdown started.
        findViewById<LinearLayout>(R.id.countdownHolderLL).visibility = View.GONE
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = true
    }

    override fun showNormalReqVerificationCodeButton() {
        Log.i(TAG, "showNormalReqVerificationCodeButton")
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = true
        findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_req_sms)
    }

    override fun showDisabledReqVerificationCodeButton() {
        Log.i(TAG, "showDisabledReqVerificationCodeButton")
        findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled = false
        findViewById<TextView>(R.id.reqSmsCodeTV).text = getString(R.string.btn_req_sms)
    }

    override fun openPrefixChooser() {
        Log.w(TAG, "current version do NOT support")
    }

    override fun showPrefix(prefix: Int?) {
        // A null prefix shows mNumbersPrefix, so the label always has a number to format.
        findViewById<TextView>(R.id.prefixTV).text = StringUtils.getString(R.string.numbers_prefix, prefix ?: mNumbersPrefix)
    }

    override fun clearNumbersOfInputBox() {
        findViewById<EditText>(R.id.numbersET).getText().clear();
    }

    override fun close() {
        Log.i(TAG, "close")
        // overridePendingTransition(0, 0) suppresses the exit animation for this finish.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun sendOkMsg(token: String, state: String?) {
        val resp = AuthCmd.Resp()
        // An errCode of 0 marks success. The response is sent only when a calling package is
        // known; otherwise nothing is reported.
        resp.errCode = 0
        resp.token = token
        resp.state = state
        resp.toBundle(Bundle())
        if (!TextUtils.isEmpty(appPackage)) sendRespCmd(appPackage!!, resp)
    }

    override fun sendErrMsg(err: Int) {
        Log.i(TAG, "err = ${err}")
        val resp = AuthCmd.Resp()
        resp.errCode = err
        resp.toBundle(Bundle())
        if (!TextUtils.isEmpty(appPackage)) sendRespCmd(appPackage!!, resp)
    }

    private fun sendRespCmd(targetPkgName: String, resp: BaseRespCmd) {
        // This early return makes the first reply final: once any response has been sent, a later
        // success or error for the same request is discarded.
        if (hasCallback) {
            Log.i(TAG, "has callback")
            return
        }
        // An empty target returns without setting hasCallback, so a later call with a real package
        // name can still send.
        if (targetPkgName.isEmpty()) return
        val bundle = Bundle()
        resp.toBundle(bundle)
        // The response bundle passes through AuthUtils.insertToken before it is wrapped in Params
        // and sent to the target package.
        AuthUtils.insertToken(bundle)
        val params = BSCmdSenderV1.Params()
        params.targetPkgName = targetPkgName
        params.bundle = bundle
        BSCmdSenderV1.send(applicationContext, params)
        hasCallback = true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this::closeSystemDialogsIntentReceiver.isInitialized) unregisterReceiver(closeSystemDialogsIntentReceiver)
    }

    override fun onBackPressed() {
        // Back does the same abort and cancel as up navigation before the default back handling
        // finishes the activity.
        mPresenter.abortLogin()
        mPresenter.cancel()
        super.onBackPressed()
    }

    companion object {
        const val TAG = "LinkPhoneActivity"
    }
}
