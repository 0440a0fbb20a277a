/*
 * Runs a one-tap phone login screen on top of an SDK auth page, with a fallback to code login or
 * phone linking. initQuickLogin builds a custom view and theme, hands them to the SDK, and starts
 * loginAuth. The token callback either passes the token to the presenter or picks a fallback from
 * the result code. reqType 2 switches every text, the privacy line and the fallback target to the
 * binding variant. The loginPageCouldCallback flag and quickCallbackRun make sure a callback fired
 * by quitAuthActivity is not treated as a login result; gotoBindShark and openBindShark rebuild
 * the page in binding mode.
 */
package com.mivarex.bsaccount.phone

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mivarex.bsaccount.ApplicationDelegate
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.ui.ThirdLoginActivity
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.utils.EventUtils
import com.mivarex.bsaccount.utils.ReflectionUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.cmic.sso.sdk.auth.AuthnHelper
import com.cmic.sso.sdk.auth.TokenListener
import com.cmic.sso.sdk.view.AuthThemeConfig
import com.cmic.sso.sdk.view.LoginAuthActivity
import com.cmic.sso.sdk.view.LoginClickListener

import miuix.animation.font.FontWeightProperty

import org.json.JSONException
import org.json.JSONObject

class QuickLoginActivitySimple : ThirdLoginActivity() {
    /**
     * Set from the intent only in the binding path of doLoginAuthAction and passed to the
     * presenter there.
     */
    private var platform = -1

    /**
     * Indexed by the SDK's operatorType; index 0 is never returned by getNetAndOperator, which
     * accepts only 1 to 3.
     */
    private val operatorArray by lazy {
        arrayOf(
                getString(R.string.unknown),
                getString(R.string.china_mobile),
                getString(R.string.china_unicom),
                getString(R.string.china_telecom)
        )
    }
    private val authnHelper by lazy {
        AuthnHelper.getInstance(this)
    }

    /**
     * Inflating with the RelativeLayout as parent but attachToRoot false gives the row
     * RelativeLayout params; the returned view is the inflated layout, not the RelativeLayout.
     */
    private val authV by lazy {
        RelativeLayout(this).let {
            it.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutInflater.inflate(R.layout.item_quick_login, it, false)
        }
    }

    /**
     * Set when the SDK login button is tapped; afterwards a network-type error no longer forces a
     * jump to the other-number screen.
     */
    private var isUserClickWaitCallback = false
    /**
     * Read in onResume, where it makes a return to this screen cancel the login.
     */
    private var isNetworkError = false
    private var loadingAlertDialog: Dialog? = null
    /**
     * While false, token callbacks are dropped and finish does not call quitAuthActivity a second
     * time.
     */
    private var loginPageCouldCallback = true

    /**
     * Queued by gotoBindShark; run and cleared at the start of the next token callback, so it
     * fires at most once.
     */
    private var quickCallbackRun: Runnable? = null
    private val closeRun = Runnable { close() }

    /**
     * The content view must be set before initQuickLogin, which installs authV via
     * setThirdContentView. The vendors panel is shown only when third vendors exist.
     */
    override fun initViews() {
        setContentView(R.layout.activity_prepare_login)
        initQuickLogin()
        if (getThirdVendors().isNotEmpty()) {
            showThirdVendorsPanel()
        } else {
            getThirdContentView().findViewById<View>(R.id.ll_third_vendors)?.visibility = View.GONE
            hideThirdVendorsPanel()
        }
        EventUtils.onEvent(1610005L,
            JSONObject().apply {
                put("page_name", "onekey_login")
                put("package", getAppPackage() ?: "")
            }.toString()
        )
    }

    /**
     * Can run more than once: first from initViews, then from openBindShark after reqType becomes
     * 2. Each run sets a new theme and starts a fresh loginAuth.
     */
    private fun initQuickLogin() {
        val owner: String
        val other: String
        val appName: String
        if (requestForThirdBinding()) {
            owner = getString(R.string.bind_owner_number)
            other = getString(R.string.bind_other_number)
            appName = getString(R.string.link_phone)
        } else {
            owner = getString(R.string.umcsdk_login_owner_number)
            other = getString(R.string.other_phone_to_login)
            appName = getString(R.string.app_name)
        }
        val service = getString(R.string.black_shark_service_agreement)
        val policy = getString(R.string.privacy_policy)
        val operator = getNetAndOperator()
        // With no known operator, the text stays INVISIBLE rather than GONE, so the layout keeps
        // its space.
        if (operator.isNullOrEmpty()) {
            authV.findViewById<TextView>(R.id.tv_quick_operator).visibility = View.INVISIBLE
        } else {
            authV.findViewById<TextView>(R.id.tv_quick_operator).text = getString(R.string.certification_provided_by, operator)
        }
        authV.findViewById<TextView>(R.id.btn_login_by_code).text = other
        authV.findViewById<TextView>(R.id.btn_login_by_code).setOnClickListener {
            EventUtils.onEvent(
                1610004L,
                JSONObject().apply {
                    put("icon_url", "other_number")
                    put("package", getAppPackage() ?: "")
                }.toString()
            )
            loginByOther()
        }
        authV.findViewById<ImageView>(R.id.fl_arrow_back).setOnClickListener { mPresenter.cancelLogin() }
        // A stored scale of 0 is treated as 1, which avoids dividing by zero below. With a scale
        // of 1.15, the sizes become 30/1.15 → 26, 17/1.15 → 14 and 13/1.15 → 11 after truncation.
        val scale = Settings.System.getFloat(contentResolver, "font_scale", 1f).let { if (it == 0f) 1f else it }
        authV.findViewById<TextView>(R.id.tv_app_name).apply {
            // Applies the FontWeightProperty value for 1f to the app-name text before its text is
            // set.
            FontWeightProperty(this, 0).let {
                it.setValue(null, it.getSpecificValue(1f))
            }
        }.text = appName
        setThirdContentView(authV)
        val builder = AuthThemeConfig.Builder()
            .setAuthContentView(authV)
            .setStatusBar( ContextCompat.getColor(this, R.color.miuix_sbl_transparent), true)
            .setNumberColor(ContextCompat.getColor(this, R.color.bind_welcome_text_color))
            .setNumberSize((30 / scale).toInt(), true)
            .setNumFieldOffsetY(279)
            .setLogBtnImgPath("bg_bind_shark_btn")
            .setLogBtn(500, 50)
            .setLogBtnMargin(28, 28)
            .setLogBtnOffsetY(432)
            .setLogBtnText(owner, Color.BLACK, (17 / scale).toInt(), true)
            .setPrivacyText((13 / scale).toInt(), ContextCompat.getColor(this, R.color.skip_bind_text_color), ContextCompat.getColor(this, R.color.green_00d766), true, false)
            .setCheckBoxImgPath("checkbox_on_normal", "checkbox_off_normal", 15, 15)
            .setCheckTipText(getString(R.string.please_read_and_check_the_user_agreement))
            .setCheckBoxLocation(0)
            .setPrivacyOffsetY_B(20)
            .setPrivacyMargin(0, 0)
            .setPrivacyState(false)
            .setPrivacyBookSymbol(false)
            .setLogBtnClickListener(object : LoginClickListener {
                // Fires on the SDK button tap, before the token arrives; the dialog shown here is
                // dismissed by hideDataLoadingPage or finish.
                override fun onLoginClickStart(context: Context?, jsonObject: JSONObject?) {
                    isUserClickWaitCallback = true
                    context?.let { showAuthLoadingDialog(it) }
                }

                override fun onLoginClickComplete(context: Context?, jsonObject: JSONObject?) {
                    EventUtils.onEvent(
                        1610004L,
                        JSONObject().apply {
                            put("icon_url", "onekey")
                            put("package", getAppPackage() ?: "")
                        }.toString()
                    )
                }
            })
        // Login mode passes the service and policy names with their URLs. Binding mode passes the
        // short text with only the $$-marked placeholder and no links.
        if (!requestForThirdBinding()) {
            builder.setPrivacyAlignment(
                    getString(R.string.privacy_alignment, service, policy, "\$\$运营商条款\$\$"),
                    service, CommonUtil.getUserAgreementUrl(this),
                    policy, CommonUtil.getPrivacyPolicyUrl(this),
                    null, null, null, null)
        } else {
            builder.setPrivacyAlignment(
                    getString(R.string.privacy_alignment_short, "\$\$运营商条款\$\$"),
                    null, null, null, null, null, null, null, null)
        }
        authnHelper.setAuthThemeConfig(builder.build())
        // Reset here because gotoBindShark clears the flag before quitting the auth page; without
        // this, the rebuilt page's results would be ignored.
        loginPageCouldCallback = true
        authnHelper.loginAuth(CUCC_APPID, CUCC_APPKEY, object : TokenListener {
            override fun onGetTokenComplete(requestCode: Int, jsonObject: JSONObject?) {
                // Runs before the result is looked at, so a pending binding switch happens even
                // when the JSON is null.
                quickCallbackRun?.run()
                quickCallbackRun = null
                jsonObject?.let { json ->
                    // the token itself is kept out of the log
                    LogUtils.i(TAG, JSONObject(json.toString()).apply { remove("token") }.toString())
                    if (!loginPageCouldCallback) return
                    if (json.has("token")) {
                        val token = json.getString("token")
                        doLoginAuthAction(token)
                    } else if (json.has("resultCode")) {
                        // 200020 cancels the login. The listed network codes flag an error and
                        // fall back only if the user has not tapped login yet. Any other code
                        // always falls back. Every branch that has a code is reported with error
                        // type 4.
                        when (val code = json.getInt("resultCode")) {
                            200020 -> mPresenter.cancelLogin()
                            200022, 200024, 200027, 200028, 102102 -> {
                                isNetworkError = true
                                toastNetworkError()
                                loginRequestError(4, code.toString())
                                if (!isUserClickWaitCallback) loginByOther()
                            }
                            else -> {
                                loginByOther()
                                loginRequestError(4, code.toString())
                            }
                        }
                        hideDataLoadingPage()
                    } else {
                        loginByOther()
                        loginRequestError(4, "null code error")
                        hideDataLoadingPage()
                    }
                }
            }
        }, 1)
        // This closes the screen after 120000 ms; a rerun replaces the pending close. onDestroy
        // removes the callback if the activity goes away first.
        mHandler.removeCallbacks(closeRun)
        mHandler.postDelayed(closeRun, 2 * 60 * 1000L)
    }

    override fun onResume() {
        super.onResume()
        if (isNetworkError) mPresenter.cancelLogin()
    }

    /**
     * Binding requests send the intent's platform and the union id with the token; plain login
     * sends the token alone. If neither request type matches, the token is not used.
     */
    private fun doLoginAuthAction(clientToken: String) {
        if (requestForBindingXmAccount() || requestForThirdBinding()) {
            platform = intent.getIntExtra("platform",PlatformConstants.PLATFORM_XIAOMI)
            mPresenter.bindSharkByQuickPhone(platform, getUnionId(), clientToken)
        } else if (requestForLogging()) {
            mPresenter.reqQuickLoginPhone(clientToken)
        }
    }

    /**
     * A dialog from an earlier tap is replaced without being dismissed; only the latest one is
     * tracked.
     */
    private fun showAuthLoadingDialog(context: Context) {
        loadingAlertDialog = Dialog(context, R.style.dialog)
                .apply { setContentView(R.layout.item_loading_progress) }
                .apply { this.window?.apply { setGravity(Gravity.CENTER) } }
        loadingAlertDialog?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending close and any cover-image post from onPause.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns null when the JSON lacks the key or the type is outside 1 to 3, so an unknown
     * operator hides the label.
     */
    private fun getNetAndOperator(): String? {
        val result = authnHelper.getNetworkType(this)
        try {
            val operatorType = result.getString("operatorType").toInt()// 运营商类型
            result.getString("networkType").toInt()// 网络类型
            if (operatorType > 0 && operatorType < operatorArray.size) {
                return operatorArray[operatorType]
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Dismisses the dialog and, only if the flag is still set, closes the SDK auth page before
     * this activity finishes.
     */
    override fun finish() {
        loadingAlertDialog?.dismiss()
        loadingAlertDialog = null
        if (loginPageCouldCallback) {
            loginPageCouldCallback = false
            authnHelper.quitAuthActivity()
        }
        super.finish()
    }

    /**
     * Binding goes to LinkPhoneActivity and keeps this screen; login goes to SimpleLoginActivity
     * and closes it. All extras, including the unionId and platform set by openBindShark, are
     * copied forward.
     */
    override fun loginByOther() {
        val targetClass = when {
            requestForThirdBinding() -> LinkPhoneActivity::class.java
            else -> SimpleLoginActivity::class.java
        }
        runOnUiThread {
            val intent = Intent(this, targetClass)
            intent.putExtras(getIntent())
            startActivity(intent)
            if (!requestForThirdBinding()) {
                close()
            }
        }
    }

    override fun loginRequestSuccess() {
        EventUtils.onEvent(
            1610006L,
            JSONObject().apply {
                put("from", "onekey_login")
                put("result", 1)
                put("package", getAppPackage() ?: "")
            }.toString()
        )
    }

    /**
     * The err code and message are sent as they are; the token callback always passes 4.
     */
    override fun loginRequestError(err: Int,msg:String) {
        EventUtils.onEvent(
            1610006L,
            JSONObject().apply {
                put("from", "onekey_login")
                put("result", 0)
                put("err_code", err)
                put("package", getAppPackage() ?: "")
                put("msg", msg)
            }.toString()
        )
    }

    override fun hideDataLoadingPage() {
        super.hideDataLoadingPage()
        loadingAlertDialog?.dismiss()
        loadingAlertDialog = null
    }

    /**
     * Adds the cover into the SDK page's decor view only when that page is on top and has no
     * iv_loading_data yet, so repeated pauses do not stack covers.
     */
    override fun addCoverImage() {
        if (ApplicationDelegate.getTopActivity() is LoginAuthActivity) {
            (ApplicationDelegate.getTopActivity().window?.decorView as? ViewGroup)?.let { decorView ->
                if (decorView.findViewById<View>(R.id.iv_loading_data) == null) {
                    LayoutInflater.from(this).inflate(R.layout.layout_cover_image, decorView)
                }
            }
        }
    }

    /**
     * Finds the cover that addCoverImage inflated into the auth page; returns null when that page
     * or the view is missing.
     */
    override fun getCoverImage(): View? {
        return ApplicationDelegate.getTopActivity(LoginAuthActivity::class.java.name)?.window?.decorView?.findViewById<View>(
            R.id.iv_loading_data
        )
    }

    override fun onPause() {
        super.onPause()
        // The 500 ms delay lets the auth page become the top activity before addCoverImage checks
        // for it.
        mHandler.postDelayed({
            addCoverImage()
        }, 500)
    }

    /**
     * Every empty override in this class does nothing when the presenter calls it on this screen.
     */
    override fun toastTwoReqLeftToday() {}

    override fun hideResendWaitingButton() {}

    override fun showEmptyVerificationCodeInputBox() {}

    override fun showDisabledLoginButton() {}

    override fun showInvalidVerificationCodeDialog() {}

    override fun showResendWaitingButton() {}

    override fun toastLastReqToday() {}

    override fun showDisabledReqVerificationCodeButton() {}

    override fun clearNumbersOfInputBox() {}

    override fun showLegalVerificationCodeSign(legal: Boolean?) {}

    override fun showPolicyHint() {}

    override fun showPrefix(prefix: Int?) {}

    override fun toastOneReqLeftToday() {}

    override fun openPrefixChooser() {}

    override fun showClearBtn() {}

    override fun toastTooManyReqToday() {}

    override fun hideLegalVerificationCodeSign() {}

    override fun showNormalLoginButton() {}

    /**
     * reqType 2 is the value openBindShark sets.
     */
    private fun requestForThirdBinding(): Boolean {
        return reqType == 2
    }

    override fun hideClearBtn() {}

    override fun toastVerificationCodeSent() {}

    override fun showNormalReqVerificationCodeButton() {}

    override fun toastExpiredVerificationCode() {}

    /**
     * Quitting the auth page fires the token callback; the cleared flag keeps that result from
     * being handled as a login, and quickCallbackRun then restores the flag and opens binding.
     */
    override fun gotoBindShark(platform: Int, unionId: String) {
        loginPageCouldCallback = false
        authnHelper.quitAuthActivity()
        // run once the auth page has delivered its callback
        quickCallbackRun = Runnable {
            loginPageCouldCallback = true
            openBindShark(platform, unionId)
        }
    }

    /**
     * The extras are written to the intent so that doLoginAuthAction and loginByOther pick them up
     * later.
     */
    fun openBindShark(platform: Int, unionId: String) {
        reqType = 2
        setUnionId(unionId)
        intent.putExtra("unionId", unionId)
        intent.putExtra("platform", platform)
        // This runs with reqType set to 2, so the auth page is rebuilt with the binding texts and
        // the shorter privacy line. Each call also restarts the two-minute close.
        initQuickLogin()
        getThirdContentView().findViewById<View>(R.id.ll_third_vendors)?.visibility = View.GONE
        hideThirdVendorsPanel()
    }

    /**
     * If the auth page, the field or the CompoundButton cast is missing, agreement counts as
     * given.
     */
    override fun isPolicyUserAgree(): Boolean {
        // "p" is the privacy checkbox field of the SDK's auth page
        val agree = ((ReflectionUtils.getFieldValue(ApplicationDelegate.getTopActivity(LoginAuthActivity::class.java.name), "p") as? CompoundButton)?.isChecked ?: true)
        if (!agree) {
            ToastUtils.showShort(getString(R.string.please_read_and_check_the_user_agreement))
        }
        return agree
    }

    companion object {
        /**
         * Log tag used for the token-free callback log.
         */
        private val TAG = QuickLoginActivitySimple::class.java.simpleName!!

        private const val CUCC_APPID = "YOUR_APP_ID"
        private const val CUCC_APPKEY = "YOUR_APP_KEY"

    }
}
