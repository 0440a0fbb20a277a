/*
 * Runs phone-number login with an SMS verification code, plus third-party login through WeChat,
 * QQ, Weibo and the "xiaomi" vendor entry, as the view half of SignupLoginContract. onCreate reads
 * the caller's auth parameters and vendor list from the intent, builds the screen, registers
 * receivers and the SMS observer, and then starts the presenter. Text input and button taps go to
 * mPresenter, which answers through the show/hide/toast methods here. Each third-party callback
 * ends in mPresenter.loginViaThird, and a successful login ends in postLoggedIn. postLoggedIn
 * broadcasts the login, answers any AccountManager caller, and then either runs the OAuth auth
 * step for the calling app or finishes. The state shared across these paths is the auth
 * parameters, lastRequestCodeTime, inMiAuthStep and the one-shot hasCallback flag.
 */
package com.mivarex.bsaccount.ui

import android.Manifest
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.iwgang.countdownview.CountdownView

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.AuthUtils
import com.mivarex.bsaccount.utils.BSToastUtils
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.view.LeftSpacesItemDecoration
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.activity_simplelogin.*

import org.json.JSONObject

/**
 * Screen that logs a user in by phone number and SMS code or through a third-party account, and
 * then returns the result to a calling app or to AccountManager.
 */
open class SimpleLoginActivity : BaseMiActivity(), SignupLoginContract.View {

    /**
     * Never assigned in this class, though onCreate reads it right after building
     * SignupLoginPresenter, which is given this view; as a lateinit property it throws if it is
     * still unset when first read.
     */
    override lateinit var mPresenter: SignupLoginContract.Presenter

    /**
     * Tells the presenter whether callbacks should still touch this view; it turns false once
     * finish() has been called.
     */
    override fun isActive(): Boolean {
        return !isFinishing
    }

    /**
     * Fixed prefix passed as the first argument to every sendVerificationCodeReq and login call,
     * and shown by showPrefix when the presenter gives null; it is a val, so the prefix chooser
     * cannot change it.
     */
    private val mNumbersPrefix = 86
    /**
     * Mirror of numbersET kept by its TextWatcher; the IME, button and login handlers read this
     * copy rather than the field's text.
     */
    private var mNumbers: String = ""

    /**
     * Mirror of verificationCodeET, kept by its TextWatcher the same way as mNumbers.
     */
    private var mVerificationCode: String = ""

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS while the activity is alive; registered in onCreate
     * and unregistered in onDestroy only if it was assigned.
     */
    lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver
    /**
     * Request code that lets onRequestPermissionsResult tell this screen's permission request from
     * others.
     */
    private val REQ_FEATURES_PERMISSIONS = 100

    /**
     * 带授权过去的参数需要保存起来以便后面使用
     */
    private var clientId: String? = ""
    /**
     * Package of the calling app; together with clientId it decides loginForAuthCode(), and it is
     * the target of the response commands and the "package" field of the login event.
     */
    private var appPackage: String? = ""
    private var scope: String? = null
    private var state: String? = null
    private var redirect_uri: String = ""

    /**
     * Time of the last code request, stamped by showResendWaitingButton; Long.MAX_VALUE means no
     * request is pending, so no SMS date can pass the date > lastRequestCodeTime test in the
     * captcha listener.
     */
    private var lastRequestCodeTime: Long = Long.MAX_VALUE

    /**
     * Handler on the main looper that delays finish() in gotoBindShark.
     */
    private val mHandler: Handler = Handler()

    /**
     * Orientation captured in onCreate; initViews reads it later to decide on the blank landscape
     * title.
     */
    private var orientation: Int? = null

    companion object {

        /**
         * Log tag shared by every Log call in this class.
         */
        const val TAG = "SimpleLoginActivity"

        /**
         * Extra key used in both directions: it sends the LoginResult to ProfileInitActivity and
         * reads the LoginResult back in onActivityResult.
         */
        const val EXTRA_KEY_PROFILE_RESP = "resp"

        /**
         * Tag sent with the xiaomi code request and checked on the result broadcast, so broadcasts
         * with any other tag are not handled as this screen's login.
         */
        private const val REQUEST_TAG_LOGIN_BY_XM = "tag_from_login_page"

        /**
         * Process-wide flag, exposed to Java as a static: set true once the xiaomi code activity
         * is launched, and reset on a failed result or in postLoggedIn.
         */
        @JvmStatic
        var inMiAuthStep = false
    }

    /**
     * Receiver for the xiaomi result broadcast; it is created again on each authViaXiaomi, and it
     * removes itself after the first broadcast it gets.
     */
    private lateinit var xiaomiOauthReceiver: BroadcastReceiver

    /**
     * Receiver for the WeChat auth result; it is registered once in onCreate and removed in
     * onDestroy.
     */
    private lateinit var wechatAuthReceiver: BroadcastReceiver

    /**
     * Watches the SMS content provider and fills the code field with codes that arrive after a
     * request.
     */
    lateinit var captchaObserver: CaptchaObserver

    /**
     * Vendor keys from the caller, in the order given; this list drives both whether the vendor
     * panel is shown and the items of ThirdVendorListAdapter.
     */
    lateinit var thirdVendors: List<String>

    /**
     * Order matters here: thirdVendors and the auth extras must be set before initViews, because
     * initViews reads thirdVendors and a lateinit that is still unset would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // The constructed presenter is not stored here; mPresenter, which start() uses below, is
        // lateinit and depends on being assigned before that call.
        SignupLoginPresenter(this, Injection.provideAccountRepository(applicationContext))
        orientation = resources.configuration.orientation

        // In landscape the window goes fullscreen, which hides the status bar for this screen.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Splits the comma-separated extra and drops only "xiaomi" when
        // CommonUtil.showXiaomiLoginEntry() is false; for example, "wechat,xiaomi,qq" becomes
        // [wechat, qq] when the entry is hidden, and a missing extra gives an empty list.
        thirdVendors =
                intent.getStringExtra("bsapi_authcmd_req_third_vendors")?.split(",")?.filter {
                    !("xiaomi" == it && !CommonUtil.showXiaomiLoginEntry())
                } ?: emptyList()

        Log.i(TAG, "thirdVendors=$thirdVendors")

        initData()
        initViews()

        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        closeSystemDialogsIntentReceiver = CloseSystemDialogsIntentReceiver(this)
        registerReceiver(closeSystemDialogsIntentReceiver, filter)

        // The listener accepts a code only if its date is later than the pending request time;
        // then it resets the gate so later messages are ignored until the next request. Example:
        // request stamped 1000 and SMS dated 1500 fills the field; SMS dated 900 is only logged.
        captchaObserver = SmsCaptcha.with(this.applicationContext)
                .onReceive(object : CaptchaObserver.CaptchaListener {
                    override fun onCaptchaReceived(code: String, date: Long) {
                        if (date > lastRequestCodeTime) {
                            findViewById<EditText>(R.id.verificationCodeET).setText(code)
                            findViewById<EditText>(R.id.verificationCodeET).requestFocus()
                            findViewById<EditText>(R.id.verificationCodeET).setSelection(code.length)
                            lastRequestCodeTime = Long.MAX_VALUE
                        } else {
                            Log.i(TAG, "has not requested code")
                        }
                    }
                })
                .createAndRegister()

        // Starts the presenter only after the views and listeners exist, because its callbacks
        // touch them.
        mPresenter.start()
        requestPermission()

        this.contentResolver.registerContentObserver(Uri.parse("content://sms/")
                , true, captchaObserver)

        // 注册微信登录回调
        registerWechatBroadcastReceiver()
    }

    /**
     * Open so subclasses can swap the layout; every view lookup below assumes ids from
     * activity_simplelogin.
     */
    protected open fun initViews() {
        setContentView(R.layout.activity_simplelogin)

        // The cover view is inflated into the decor view before the screen is used, because
        // show/hideDataLoadingPage find it there.
        addCoverImage()

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A single space stands in as the title, which keeps the action bar from showing the
            // default label in landscape.
            actionBar?.title = " "
        }

        //第三方厂商登录
        if (thirdVendors.isNotEmpty()) {
            showThirdVendorsPanel()
        } else {
            findViewById<TextView>(R.id.tv_other_login_way)?.visibility = View.GONE
            hideThirdVendorsPanel()
        }

        prefixTV.setOnClickListener {
            mPresenter.chooseInternationalPrefix()
        }

        val numbersET: EditText = findViewById(R.id.numbersET)
        // Re-checks both fields on each change to the number, so the presenter always judges the
        // pair and not only the field that changed.
        numbersET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                mNumbers = s.toString()
                mPresenter.validateNumbers(mNumbers)//验证号码
                mPresenter.validateVerificationCode(mVerificationCode)//验证验证码
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // IME "next" on the number field asks for a code only if the number is valid, otherwise it
        // shows a toast; either way the action is consumed.
        findViewById<EditText>(R.id.numbersET).setOnEditorActionListener { v, actionId, event ->
            var ret = false
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    Log.i(TAG, "actionId=$actionId")
                    if (mPresenter.validateNumbers(mNumbers)) {
                        mPresenter.sendVerificationCodeReq(
                            mNumbersPrefix,
                            mNumbers
                        )
                    } else {
                        ToastUtils.showShort(R.string.invalid_numbers)
                    }
                    ret = true
                }
            }
            ret
        }

        // Swaps the background of the number row to show which field has focus.
        findViewById<EditText>(R.id.numbersET).setOnFocusChangeListener(object :
            View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_inputting)
                } else {
                    findViewById<LinearLayout>(R.id.numbersLL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }
        })

        val verificationCodeET: EditText = findViewById(R.id.verificationCodeET)
        // Same as the number watcher in reverse order: it stores the code, then re-validates both
        // fields.
        verificationCodeET.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                mVerificationCode = s.toString()
                mPresenter.validateVerificationCode(mVerificationCode)//验证验证码
                mPresenter.validateNumbers(mNumbers)//验证号码

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // IME "send" logs in only when the number is valid and the code check returns true; a null
        // result from validateVerificationCode counts as invalid. Only the invalid case consumes
        // the action.
        findViewById<EditText>(R.id.verificationCodeET).setOnEditorActionListener { v, actionId, event ->
            var ret = false
            when (actionId) {
                EditorInfo.IME_ACTION_SEND -> {
                    val validPhoneNumbers: Boolean = mPresenter.validateNumbers(mNumbers)
                    val validVerificationCode: Boolean? =
                        mPresenter.validateVerificationCode(mVerificationCode)
                    if (validVerificationCode != null
                        && validVerificationCode
                        && validPhoneNumbers
                    ) {
                        mPresenter.login(mNumbersPrefix, mNumbers, mVerificationCode)
                    } else {
                        ToastUtils.showShort(R.string.invalid_login_info)
                        ret = true
                    }
                }
            }
            ret
        }

        findViewById<EditText>(R.id.verificationCodeET).setOnFocusChangeListener(object :
            View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_inputting)
                } else {
                    findViewById<LinearLayout>(R.id.verificationCodeRL).setBackgroundResource(R.drawable.bg_information_normal)
                }
            }
        })

        clearBtnIV.setOnClickListener {
            mPresenter.clearNumbers()
        }


        reqSmsCodeTV.setOnClickListener {
            mPresenter.sendVerificationCodeReq(mNumbersPrefix, mNumbers)
        }

        // When the 60 s countdown ends, the presenter decides how the resend button comes back.
        countdown.setOnCountdownEndListener { mPresenter.showResendButton() }

        // The shared button style is applied before the click listener, and mPresenter then
        // toggles enabled through showNormalLoginButton and showDisabledLoginButton.
        DisplayUtils.setCommonOperationBtnStyle(
            this,
            findViewById<TextView>(R.id.loginBtn)
        )
        loginBtn.setOnClickListener {
            mPresenter.login(mNumbersPrefix, mNumbers, mVerificationCode)
        }

        //登录页用户协议和隐私政策
        CommonUtil.setUserAgreementTextView(this@SimpleLoginActivity, policyTV)
        // Runs last, because it changes layout params of views that setContentView created above.
        adaptViewInLargeFontMode()
    }

    /**
     * Reads the OAuth request the caller passed along; a missing redirect URI becomes an empty
     * string, while scope and state stay null.
     */
    private fun initData() {

        clientId = intent.getStringExtra("clientId")
        appPackage = intent.getStringExtra("appPackage")

        intent.extras?.let {
            scope = it.getString("_bsapi_authcmd_req_scope");
            state = it.getString("_bsapi_authcmd_req_state");
            redirect_uri = it.getString("_bsapi_authcmd_req_redirect_uri") ?: "";
        }
    }

    /**
     * Adds the loading cover on top of the whole window, not inside the content layout, so it can
     * cover the action bar too.
     */
    protected open fun addCoverImage() {
        if (window?.decorView != null) {
            LayoutInflater.from(this).inflate(R.layout.layout_cover_image, window.decorView as ViewGroup)
        }
    }

    /**
     * With a font scale above 1.1 in portrait, it widens the margins around the number row and the
     * vendor list using dimension resources.
     */
    private fun adaptViewInLargeFontMode() {
        val largeFontSize = (resources.configuration.fontScale > 1.1f)
        val isPortrait = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        if (largeFontSize && isPortrait) {
            // 大字体竖屏时调整号码输入区的上边距
            (numbersLL.layoutParams as LinearLayout.LayoutParams).topMargin =
                    resources.getDimensionPixelSize(R.dimen.numbersLL_top_margin)
            // Assigning the params back makes the view request a new layout; changing the margin
            // field alone would not.
            numbersLL.layoutParams = (numbersLL.layoutParams as LinearLayout.LayoutParams)
            // 调整第三方登录列表的下边距
            (thirdVendorsRV.layoutParams as RelativeLayout.LayoutParams).bottomMargin =
                    resources.getDimensionPixelSize(R.dimen.thirdVendorsRV_bottom_margin)
            thirdVendorsRV.layoutParams = (thirdVendorsRV.layoutParams as RelativeLayout.LayoutParams)
        }
    }

    /**
     * Asks only for the permissions that are not yet granted; if both are granted, no request is
     * made.
     */
    private fun requestPermission() {
        val permissions: MutableList<String> = mutableListOf()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_SMS)
        }
        if (permissions.size > 0) {
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                REQ_FEATURES_PERMISSIONS
            )
        }
    }

    /**
     * Opens LinkPhoneActivity with the platform and unionId. When this login serves an OAuth
     * caller, it also passes on all five auth extras so that screen can finish the same request;
     * this activity then closes without animation after 800 ms.
     */
    override fun gotoBindShark(platform: Int, unionId: String) {
        Log.i(TAG, "gotoBindShark")
        val intent = Intent(this@SimpleLoginActivity, LinkPhoneActivity::class.java)
        intent.putExtra("platform", platform)
        intent.putExtra("unionId", unionId)
        loginForAuthCode().let {
            if (it) {
                intent.putExtra("clientId", clientId)
                intent.putExtra("appPackage", appPackage)
                intent.putExtra("_bsapi_authcmd_req_scope", scope)
                intent.putExtra("_bsapi_authcmd_req_state", state)
                intent.putExtra("_bsapi_authcmd_req_redirect_uri", redirect_uri)
            }
        }
        startActivity(intent)
        mHandler.postDelayed({
            finish()
            overridePendingTransition(0, 0)
        }, 800)
    }

    /**
     * Removes any earlier receiver first, so a repeated authViaXiaomi never leaves two receivers
     * registered.
     */
    private fun registerXiaomiOauthReceiver() {
        unregisterXiaomiOauthReceiver()
        xiaomiOauthReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val tag = intent.getStringExtra("request_tag")
                val bundle = intent.getBundleExtra("com.mivarex.account.result")
                // A missing result bundle counts as failure.
                val success = bundle?.getBoolean("success", false) ?: false
                val code = bundle?.getString("code")
                val msg = bundle?.getString("msg")

                // Only a successful result with a non-empty code continues to loginViaThird; a
                // failure hides the cover and clears inMiAuthStep so the screen is usable again.
                if (TextUtils.equals(tag, REQUEST_TAG_LOGIN_BY_XM)) {
                    if (success && !TextUtils.isEmpty(code)) {
                        Log.e(TAG, "request xiaomi success, code: $code")
                        BSToastUtils.showToastInDebug("xiaomi auth code: $code")
                        mPresenter.loginViaThird(PlatformConstants.PLATFORM_XIAOMI, code!!)
                    } else {
                        hideDataLoadingPage()
                        inMiAuthStep = false
                        Log.e(TAG, "request xiaomi failed: $msg")
                    }
                }
                // Unregisters after any broadcast on the action, even one with another tag, so the
                // receiver handles a single result.
                unregisterXiaomiOauthReceiver()
            }
        }
        val intentFilter = IntentFilter("com.mivarex.account.action.broadcast.XIAOMI_OAUTH")
        registerReceiver(xiaomiOauthReceiver, intentFilter)
    }

    /**
     * The initialized check covers the case where no xiaomi login has run. The catch absorbs the
     * exception unregisterReceiver throws when the receiver already removed itself, for example
     * when onDestroy runs after a result.
     */
    private fun unregisterXiaomiOauthReceiver() {
        try {
            if (::xiaomiOauthReceiver.isInitialized) {
                unregisterReceiver(xiaomiOauthReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 调用小米授权
     */
    override fun authViaXiaomi() {
        // The result comes back as a broadcast (RESP_TYPE_BROADCAST) tagged with
        // REQUEST_TAG_LOGIN_BY_XM, which is why the receiver is set up before launching.
        val intent = Intent("com.mivarex.account.action.GET_XIAOMI_CODE")
        intent.putExtra("resp_type", Constants.RESP_TYPE_BROADCAST)
        intent.putExtra("skip_confirm", false)
        intent.putExtra("request_tag", REQUEST_TAG_LOGIN_BY_XM)
        // If startActivity throws, for example when nothing handles the action, the receiver is
        // removed and neither the cover nor inMiAuthStep is set.
        try {
            registerXiaomiOauthReceiver()
            startActivity(intent)
            overridePendingTransition(0, 0)
            inMiAuthStep = true
            showDataLoadingPage()
        } catch (e: Exception) {
            e.printStackTrace()
            unregisterXiaomiOauthReceiver()
        }
    }

    /**
     * Kept as one field so that both loginQQ and Tencent.onActivityResultData in onActivityResult
     * report to the same listener; every path except success hides the cover.
     */
    private val qqLoginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            if (response is JSONObject) {
                initOpenidAndTokenForQQ(response)
                Log.e(TAG, "login success for qq")
            } else {
                hideDataLoadingPage()
                toastLoginFail()
            }
        }

        override fun onCancel() {
            hideDataLoadingPage()
            toastLoginCancel()
        }

        override fun onError(error: UiError?) {
            Log.e(TAG, "qq login error: $error")
            hideDataLoadingPage()
            toastLoginFail()
        }

    }

    /**
     * Needs both "openid" and "access_token"; getString throws when either is missing, and the
     * catch turns that into a login failure. The openId is set on the shared Tencent instance
     * before the token goes to the presenter.
     */
    private fun initOpenidAndTokenForQQ(jsonObject: JSONObject) {
        try {
            val openId = jsonObject.getString("openid")
            val accessToken = jsonObject.getString("access_token")
            val tencent = PlatformUtils.getInstance(this).getTencent()
            if (!TextUtils.isEmpty(accessToken)) {
                tencent.openId = openId
                mPresenter.loginViaThird(PlatformConstants.PLATFORM_QQ, accessToken)
            } else {
                hideDataLoadingPage()
                toastLoginFail()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideDataLoadingPage()
            toastLoginFail()
        }
    }

    /**
     * 授权QQ登录
     */
    override fun authViaQQ() {
        // The cover appears only when loginQQ reports that it started; without the app installed,
        // only a toast is shown.
        if (PlatformUtils.getInstance(this).isQQInstalled()) {
            val res = PlatformUtils.getInstance(this).loginQQ(this, qqLoginListener)
            if (res) {
                showDataLoadingPage()
            } else {
                toastLoginFail()
            }
        } else {
            toastAppNotInstalled()
        }
    }

    /**
     * Registered as not exported, so only broadcasts from this app can deliver a WeChat result. A
     * missing or empty code is treated as failure.
     */
    private fun registerWechatBroadcastReceiver() {
        wechatAuthReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val success = intent.getBooleanExtra("success", false)
                val code = intent.getStringExtra("code")
                if (success && !TextUtils.isEmpty(code)) {
                    Log.e(TAG, "wechat auth success")
                    mPresenter.loginViaThird(PlatformConstants.PLATFORM_WECHAT, code!!)
                } else {
                    Log.e(TAG, "wechat auth failed")
                    hideDataLoadingPage()
                    toastLoginFail()
                }
            }
        }
        val intentFilter = IntentFilter("com.mivarex.bsaccount.broadcast_action_wechat_auth")
        ContextCompat.registerReceiver(
            this,
            wechatAuthReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * 调用微信授权
     */
    override fun authViaWechat() {
        // A false result from sendAuthToWechat leaves the screen as it was, with no cover and no
        // toast.
        if (PlatformUtils.getInstance(this).isWXAppInstalled()) {
            val res = PlatformUtils.getInstance(this).sendAuthToWechat()
            if (res) {
                showDataLoadingPage()
            }
        } else {
            toastAppNotInstalled()
        }
    }

    /**
     * A null token and an invalid session both end as a login failure; only a valid session
     * reaches the presenter.
     */
    private val wbAuthListener = object : WbAuthListener {
        override fun onSuccess(token: Oauth2AccessToken?) {
            // 微博登录成功
            token?.let {
                if (token.isSessionValid) {
                    mPresenter.loginViaThird(PlatformConstants.PLATFORM_WEIBO, token.token, token.token)
                } else {
                    hideDataLoadingPage()
                    toastLoginFail()
                }
            } ?: apply {
                hideDataLoadingPage()
                toastLoginFail()
            }
        }

        override fun onFailure(error: WbConnectErrorMessage?) {
            hideDataLoadingPage()
            toastLoginFail()
        }

        override fun cancel() {
            hideDataLoadingPage()
            toastLoginCancel()
        }
    }

    /**
     * 授权微博登录
     */
    override fun authViaWeibo() {
        // The cover is shown right away; each wbAuthListener callback hides it unless login
        // continues.
        PlatformUtils.getInstance(this).authorizeViaWeibo(this, wbAuthListener)
        showDataLoadingPage()
    }

    /**
     * Results for this screen's request are only logged, with permission and grant matched by
     * index; the code fields keep working either way. Other request codes go to the superclass.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_FEATURES_PERMISSIONS) {
            var index = 0
            val length = permissions.size
            while (index < length) {
                val permission = permissions[index]
                val grantResult = grantResults[index]
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    println("=== Permission Granted: $permission")
                } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                    println("=== Permission Denied: $permission")
                }
                ++index
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The isInitialized checks let onDestroy run even if onCreate stopped before a receiver or
     * observer was assigned. The SDK logouts release the per-platform sessions started here.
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

        if (::wechatAuthReceiver.isInitialized)
            unregisterReceiver(wechatAuthReceiver)

        unregisterXiaomiOauthReceiver()
        PlatformUtils.getInstance(this).logoutQQ()
        PlatformUtils.getInstance(this).unregisterWechat()
        PlatformUtils.getInstance(this).logoutWeibo()
    }

    /**
     * Back does not finish directly; the presenter decides, and closing happens only through
     * close().
     */
    override fun onBackPressed() {
        mPresenter.cancel()
    }

    override fun onNavigateUp(): Boolean {
        Log.i(TAG, "onNavigateUp")
        mPresenter.cancel()
        return true
    }

    /**
     * A profile-init result with RESULT_OK completes the login through postLoggedIn using the
     * returned LoginResult; any other result closes this screen. Other request codes are forwarded
     * to the QQ listener (only for its request code) and to the SSO callback handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ProfileInitActivity.REQ_CODE_INIT_PROFILE) {
            if (resultCode == RESULT_OK) {
                data?.let {
                    val loginResult: LoginResult? = it.getParcelableExtra<LoginResult>(EXTRA_KEY_PROFILE_RESP)
                    loginResult?.let {
                        postLoggedIn(it.sharkId, it.accessToken, it.refreshToken)
                    }
                }
            } else {
                finish()
            }
        } else {
            // QQ 登录的请求码
            if (requestCode == 11101) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
            }
            PlatformUtils.getInstance(this).handleSsoAuthorizeCallback(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Touches outside the window are consumed here, so the default handling, which can close an
     * activity on an outside touch, never sees them.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_OUTSIDE) {
            Log.i(TAG, "on touch outside")
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Falls back to mNumbersPrefix when the presenter passes null.
     */
    override fun showPrefix(prefix: Int?) {
        findViewById<TextView>(R.id.prefixTV).setText(
            StringUtils.getString(
                R.string.numbers_prefix,
                prefix ?: mNumbersPrefix
            )
        )
    }

    override fun openPrefixChooser() {
        LogUtils.w(TAG, "current version do NOT support")
    }

    /**
     * Stamps the request time first, which opens the SMS auto-fill gate, and then switches the UI
     * on the main thread, so it can be called from another thread. The countdown runs 60000 ms,
     * that is 60 s.
     */
    override fun showResendWaitingButton() {
        lastRequestCodeTime = System.currentTimeMillis()
        runOnUiThread {
            findViewById<CountdownView>(R.id.countdown).start(60000)
            countdownHolderLL.visibility = View.VISIBLE
            reqSmsCodeTV.isEnabled = false
            reqSmsCodeTV.text = getString(R.string.btn_re_req_sms)
            verificationCodeET.requestFocus()
        }
    }

    /**
     * Waits for the result in onActivityResult, which finishes the login or closes the screen.
     */
    override fun showProfileInit(loginResult: LoginResult) {
        val intent = Intent(applicationContext, ProfileInitActivity::class.java)
        intent.putExtra(EXTRA_KEY_PROFILE_RESP, loginResult)
        startActivityForResult(intent, ProfileInitActivity.REQ_CODE_INIT_PROFILE)
    }

    override fun hideResendWaitingButton() {
        countdownHolderLL.visibility = View.GONE
        reqSmsCodeTV.isEnabled = true
    }

    override fun showEmptyVerificationCodeInputBox() {
        TODO("not implemented")
    }

    override fun showPolicyHint() {
        TODO("not implemented")
    }

    /**
     * Clears the field in place; the watcher then updates mNumbers and re-validates both fields.
     */
    override fun clearNumbersOfInputBox() {
        numbersET.text.clear()
    }

    override fun showNormalReqVerificationCodeButton() {
        Log.i(TAG, "showNormalReqVerificationCodeButton")
        reqSmsCodeTV.isEnabled = true
        reqSmsCodeTV.text = getString(R.string.btn_req_sms)
    }

    override fun showDisabledReqVerificationCodeButton() {
        Log.i(TAG, "showDisabledReqVerificationCodeButton")
        reqSmsCodeTV.isEnabled = false
        reqSmsCodeTV.text = getString(R.string.btn_req_sms)
    }


    override fun showNormalLoginButton() = loginBtn.setEnabled(true)

    override fun showDisabledLoginButton() = loginBtn.setEnabled(false)


    override fun toastInvalidNumbers() = ToastUtils.showShort(R.string.invalid_numbers)

    override fun toastExpiredVerificationCode() {
        TODO("not implemented")
    }

    override fun toastVerificationCodeSent() = ToastUtils.showShort(R.string.verification_code_sent)

    override fun toastInvalidVerificationCode() = ToastUtils.showShort(R.string.invalid_verification_code)

    override fun toastTwoReqLeftToday() = ToastUtils.showShort(R.string.code_two_time)

    override fun toastOneReqLeftToday() = ToastUtils.showShort(R.string.code_one_time)

    override fun toastLastReqToday() = ToastUtils.showShort(R.string.code_last_time)

    override fun toastTooManyReqToday() = ToastUtils.showShort(R.string.too_many_req)

    override fun toastNetworkError() = ToastUtils.showShort(R.string.network_error)

    override fun toastRequestTimeout() {
        TODO("not implemented")
    }

    override fun toastLoggedIn() = ToastUtils.showShort(R.string.logged_in)

    override fun showLegalVerificationCodeSign(legal: Boolean?) {
    }

    override fun hideLegalVerificationCodeSign() {
    }

    override fun toastWebServiceError() = ToastUtils.showShort(R.string.web_service_error)

    override fun toastInternalError() = ToastUtils.showShort(R.string.internal_err)

    override fun toastMsg(msg: String) = ToastUtils.showShort(msg)

    override fun showClearBtn() {
        clearBtnIV.visibility = View.VISIBLE
    }

    override fun hideClearBtn() {
        clearBtnIV.visibility = View.GONE
    }

    override fun close() {
        Log.i(TAG, "close")
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onTokenExpired() {
        ToastUtils.showShort(R.string.token_expired)
    }

    /**
     * The lint suppression is for FLAG_RECEIVER_INCLUDE_BACKGROUND, which lets receivers in
     * background apps get the login broadcast. If the intent carries an
     * AccountAuthenticatorResponse, the stored account's name and type are returned to that
     * caller. After logging the event, an OAuth caller gets the auth step; otherwise the screen
     * finishes.
     */
    @SuppressLint("WrongConstant")
    override fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String) {
        Log.i(TAG, "postLoggedIn")
        inMiAuthStep = false
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        sendBroadcast(intent)
        // an AccountManager addAccount caller (BsAccountService) gets the account
        BsAccount(this).getBsAccount()?.let {
            getIntent().getParcelableExtra<AccountAuthenticatorResponse>(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)?.onResult(
                Bundle().apply { putString(AccountManager.KEY_ACCOUNT_NAME, it.name); putString(AccountManager.KEY_ACCOUNT_TYPE, it.type) })
        }
        try {
            val event = JSONObject()
            // The event names the calling app when one was given, and otherwise this app's own
            // package.
            event.put("package", if (appPackage != null) appPackage else packageName)
            event.put("account", sharkId)
            event.put("oauth", "false")
            event.put("page", 1)
            BsEventAgent.getInstance(getApplicationContext())
                .onEvent(1610000L, event.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (loginForAuthCode()) {
            // clientId cannot be null here, because loginForAuthCode just checked that it is
            // non-empty.
            mPresenter.auth(clientId!!, redirect_uri, state, scope)
        } else {
            finish()
            LogUtils.i(TAG, "empty params")
        }
    }

    override fun sendCancelledBroadcast() {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED"
        sendBroadcast(intent)
    }

    /**
     * Sends an error-only response to the calling app; with no appPackage, nothing is sent.
     */
    override fun sendErrMsg(err: Int) {
        Log.i(TAG, "err = $err")
        val resp = AuthCmd.Resp();
        resp.errCode = err;
        resp.toBundle(Bundle())
        if (!TextUtils.isEmpty(appPackage)) {
            sendRespCmd(appPackage!!, resp)
        }
    }

    /**
     * Sends the token and echoes the caller's state back; like sendErrMsg, it does nothing without
     * appPackage.
     */
    override fun sendOkMsg(token: String, state: String?) {
        val resp = AuthCmd.Resp()
        resp.errCode = 0
        resp.token = token
        resp.state = state
        resp.toBundle(Bundle())
        if (!TextUtils.isEmpty(appPackage)) {
            sendRespCmd(appPackage!!, resp)
        }
    }

    /**
     * Set after the first response is sent; afterwards sendRespCmd returns early, so the caller
     * gets at most one response from each activity instance.
     */
    private var hasCallback = false;
    /**
     * Builds the bundle from the response, adds a token through AuthUtils.insertToken, and sends
     * it to targetPackage through BSCmdSenderV1.
     */
    private fun sendRespCmd(targetPackage: String, resp: BaseRespCmd) {
        if (hasCallback) {
            Log.i(TAG, "has callback")
            return
        }
        if (targetPackage.isNotEmpty()) {
            val bundle = Bundle()
            resp.toBundle(bundle)
            AuthUtils.insertToken(bundle)
            val params = BSCmdSenderV1.Params();
            params.targetPkgName = targetPackage;
            params.bundle = bundle
            BSCmdSenderV1.send(applicationContext, params);
            hasCallback = true;
        } else {
            return
        }
    }

    override fun toastNumbersBlank() {
        ToastUtils.showShort(getString(R.string.write_numbers))
    }

    override fun toastVerificationCodeBlank() {
        ToastUtils.showShort(getString(R.string.write_verification_code))
    }

    /**
     * Lays out the vendors in a horizontal row with a 20 dp left gap; tapping an item hands its
     * vendor key to mPresenter.authViaThird.
     */
    override fun showThirdVendorsPanel() {
        findViewById<RecyclerView>(R.id.thirdVendorsRV)?.let {
            it.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(applicationContext)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            it.layoutManager = layoutManager
            val adapter = ThirdVendorListAdapter(
                this,
                thirdVendors) { type ->
                mPresenter.authViaThird(type)
            }
            it.adapter = adapter
            val leftSpacing = SizeUtils.dp2px(20f)
            it.addItemDecoration(LeftSpacesItemDecoration(leftSpacing))
            it.visibility = View.VISIBLE
        }
    }

    override fun hideThirdVendorsPanel() {
        findViewById<RecyclerView>(R.id.thirdVendorsRV)?.let {
            it.visibility = View.GONE
        }
    }

    /**
     * True only when both clientId and appPackage are non-empty; for example, clientId "abc" with
     * a null appPackage gives false, and the flow then ends at finish().
     */
    override fun loginForAuthCode(): Boolean {
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(appPackage)
    }


    /**
     * Open so a subclass can supply its own cover view when it overrides addCoverImage.
     */
    protected open fun getCoverImage(): View? {
        return window?.decorView?.findViewById<View>(R.id.iv_loading_data)
    }

    /**
     * Does nothing if the cover view is missing.
     */
    override fun showDataLoadingPage() {
        getCoverImage()?.let {
            it.visibility = View.VISIBLE
        }
    }

    override fun hideDataLoadingPage() {
        getCoverImage()?.let {
            it.visibility = View.GONE
        }
    }

    override fun toastLoginFail() {
        ToastUtils.showShort(getString(R.string.login_failed))
    }

    override fun toastLoginCancel() {
        ToastUtils.showShort(getString(R.string.login_canceled))
    }


    override fun toastAppNotInstalled() {
        ToastUtils.showShort(getString(R.string.install_app_first))
    }
}
