/*
 * Drives a login screen that signs users in by phone number and SMS code, by a third-party
 * account, or by one-tap carrier login, and can also hand an authorization code back to a calling
 * client. Each network call goes through the repository on the io scheduler and is handled on the
 * main thread. Code 0 means success. Other codes get a specific toast, RemoteDataHandler's
 * common-error toast, or the server message as a fallback. Every successful login goes through
 * loggedIn. Two pieces of shared state matter: temporaryAccessToken, written by loggedIn and read
 * by auth, and resendWaiting, set by a successful code request and cleared by showResendButton.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log

import com.mivarex.bsaccount.utils.BSToastUtils
import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.QuickPhoneReq
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.utils.DeviceUtils
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignupLoginPresenter(private val mView : SignupLoginContract.View,
                           private val mBSAccountRepository: BSAccountRepository)
    : SignupLoginContract.Presenter {

    /**
     * Matches exactly eleven digits that start with 1, so "13800000000" passes while "1380000000"
     * (ten digits) and "+8613800000000" fail; the prefix is not part of the match.
     */
    private val MOBILE_EXACT = "^1\\d{10}\$"

    /**
     * Holds a token only after a login succeeds in auth-code mode; until then it is null, and auth
     * then finds no token in that mode.
     */
    private var temporaryAccessToken: LoginResult? = null

    /**
     * While true, validateNumbers stops touching the request button, so typing cannot replace the
     * countdown with a normal or disabled button.
     */
    var resendWaiting = false

    init {
        // Registers with the view during construction, so the view can call back as soon as the
        // presenter exists.
        mView.mPresenter = this
    }

    /**
     * This is initialized after the init block, which does not read it.
     */
    private val TAG : String = SignupLoginPresenter::class.java.simpleName

    override fun start() {
        Log.i(TAG, "start")
        mView.showPrefix()
        mView.clearNumbersOfInputBox()
    }

    @SuppressLint("CheckResult")
    override fun loginViaThird(platform: Int, code: String, accessToken: String?) {
        mBSAccountRepository.loginViaThird(LoginViaThirdPartyReq(platform, code, accessToken))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // There are three outcomes: the account is not bound yet (go to binding with
                    // its unionId), bound with a result (finish the login), or bound without a
                    // result (hide the loading page and toast).
                    if(it.code == 0) {
                        if(!it.data.isBind) {
                            mView.gotoBindShark(platform, it.data.unionId)
                        }else{
                            val result = it.data.result
                            if (result != null) {
                                loggedIn(result)
                            }else {
                                mView.hideDataLoadingPage()
                                ToastUtils.showShort("to handle invalid result")
                            }
                        }
                    }else{
                        mView.hideDataLoadingPage()
                        // toastCommonErrorMsg reports whether it already showed a toast for the
                        // code; the server message is shown only when it did not.
                        if(!RemoteDataHandler.toastCommonErrorMsg(it.code)) {
                            mView.toastMsg(it.message)
                        }
                    }
                }, {
                    // Any error raised in the stream, such as a transport or parsing failure, ends
                    // here rather than in the response branch.
                    it.printStackTrace()
                    mView.hideDataLoadingPage()
                    mView.toastNetworkError()
                })
    }

    override fun authViaThird(type: String) {
        BSToastUtils.showToastInDebug("click: $type")
        // An unknown type is only logged; the user gets no feedback.
        when(type) {
            "wechat" -> mView.authViaWechat()
            "qq" -> mView.authViaQQ()
            "weibo" -> mView.authViaWeibo()
            "xiaomi" -> mView.authViaXiaomi()
            else -> {
                Log.w(TAG, "invalid account type: $type")
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun sendVerificationCodeReq(prefix: Int, numbers: String) {
        Log.i(TAG, "sendVerificationCodeReq")
        // The button stays disabled while the request is in flight; each outcome below either
        // re-enables it or replaces it with the waiting button.
        mView.showDisabledReqVerificationCodeButton()
        mBSAccountRepository.requestVerificationCode(VerificationCodeReq(prefix, numbers))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when(it.code) {
                        0 -> {
                            mView.showResendWaitingButton()
                            resendWaiting = true
                            // times is the server's request count. The values 8, 9 and 10 pick the
                            // two-left, one-left and last-request toasts; any other count, such as
                            // 3, gets the plain sent toast.
                            when(it.data.times) {
                                8 -> mView.toastTwoReqLeftToday()
                                9 -> mView.toastOneReqLeftToday()
                                10 -> mView.toastLastReqToday()
                                else -> mView.toastVerificationCodeSent()
                            }
                        }
                        // 3009 is handled as the daily limit being reached; the button is
                        // re-enabled but the resend countdown does not start.
                        3009 -> {
                            Log.w(TAG, "sendVerificationCodeReq-->3009")
                            mView.showNormalReqVerificationCodeButton()
                            mView.toastTooManyReqToday()
                        }
                        else -> {
                            Log.e(TAG, "sendVerificationCodeReq_code =" + it.code)
                            mView.showNormalReqVerificationCodeButton()
                            // Unlike the other handlers, the fallback here is the invalid-numbers
                            // toast, not the server message.
                            if(!RemoteDataHandler.toastCommonErrorMsg(it.code)) {
                                mView.toastInvalidNumbers()
                            }
                        }
                    }
                }, {
                    Log.e(TAG, "sendVerificationCodeReq network error")
                    it.printStackTrace()
                    mView.showNormalReqVerificationCodeButton()
                    mView.toastNetworkError()
                })
    }

    @SuppressLint("CheckResult")
    override fun login(prefix: Int, numbers: String, verificationCode: String) {
        Log.i(TAG, "login")
        // Checks run in order (blank number, blank code, then the pattern) and only the first
        // failure is reported. validateNumbers also updates the clear and request buttons as a
        // side effect.
        if(numbers.isBlank()) {
            mView.toastNumbersBlank()
        }else if(verificationCode.isBlank()) {
            mView.toastVerificationCodeBlank()
        }else{
            val validateNumbers = validateNumbers(numbers)
            Log.w(TAG, "validateNumbers = $validateNumbers")
            if(!validateNumbers) {
                mView.toastInvalidNumbers()
                return
            }
            mView.showDisabledLoginButton()
            // A missing IMEI is sent as an empty string, not null.
            mBSAccountRepository.loginByVerificationCode(VerificationCodeLoginReq(prefix, numbers, verificationCode, DeviceUtils.getIMEI() ?: ""))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The login button is re-enabled for every response before the code is
                        // dispatched.
                        mView.showNormalLoginButton()
                        when (it.code) {
                            0 -> loggedIn(it.data)
                            3010 -> {
                                Log.w(TAG, "login-->3010")
                                mView.toastInvalidVerificationCode()
                            }
                            else -> {
                                LogUtils.e(TAG, it)
                                if(!RemoteDataHandler.toastCommonErrorMsg(it.code)) {
                                    mView.toastMsg(it.message)
                                }
                            }
                        }
                    }, {
                        Log.e(TAG, "login network error")
                        it.printStackTrace()
                        mView.toastNetworkError()
                        mView.showNormalLoginButton()
                    })
        }
    }

    @SuppressLint("CheckResult")
    override fun auth(clientId: String, redirectUri: String, state: String?, scope: String?) {
        LogUtils.d(TAG, "auth")
        // In auth-code mode the token comes only from a login in this presenter; otherwise the
        // repository's stored token is used.
        val accessToken = if(mView.loginForAuthCode()) {
            temporaryAccessToken
        }else {
            mBSAccountRepository.getAccessToken()
        }
        if(accessToken != null) {
            mBSAccountRepository.reqAuthToken(AuthTokenReq(clientId, redirectUri, state, scope), accessToken)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if(it.code == 0) {
                            // On success the view receives the auth code and the echoed state,
                            // then closes.
                            mView.sendOkMsg(it.data.code, it.data.state)
                            mView.close()
                        }else {
                            //should NOT BE HERE
                            Log.w(TAG, "should not be here, code: ${it.code}, message: ${it.message}")
                            // Error numbers sent to the view are -4 for a non-zero server code or
                            // a transport failure, -5 for an invalid access token, and -1 for a
                            // cancel.
                            mView.sendErrMsg(-4)
                            mView.close()
                        }
                    }, {
                        it.printStackTrace()
                        if(it is AccessTokenInvalidException) {
                            Log.w(TAG, "token Expired")
                            mView.sendErrMsg(-5)
                            mView.close()
                        }else{
                            Log.e(TAG, "network error")
                            mView.sendErrMsg(-4)
                            mView.close()
                        }
                    })
        }else{
            //should NOT BE HERE
            Log.w(TAG, "no invalid token, should NOT be here")
            // With no token the view closes without sending any error message.
            mView.close()
        }
    }

    override fun cancel() {
        Log.i(TAG, "cancel")
        // The error message goes out first, then the cancel broadcast, and the view closes last.
        mView.sendErrMsg(-1)
        mView.sendCancelledBroadcast()
        mView.close()
    }

    override fun cancelLogin() = cancel()

    /**
     * Quick login sends the carrier token with the IMEI. Binding sends the token with the platform
     * and unionId that loginViaThird passed to gotoBindShark, and does not send an IMEI.
     */
    override fun reqQuickLoginPhone(token: String) =
        loginByCarrier(mBSAccountRepository.loginByQuickPhone(QuickPhoneReq(token, DeviceUtils.getIMEI() ?: "")))

    override fun bindSharkByQuickPhone(platform: Int, unionId: String, token: String) =
        loginByCarrier(mBSAccountRepository.bindSharkByQuickPhone(QuickPhoneReq(token, platform = platform, unionId = unionId)))

    /**
     * A login the server accepted (by code, by a third-party account or by one-tap): the token is
     * kept, then the profile set-up or the logged-in step follows.
     */
    private fun loggedIn(result: LoginResult) {
        // In auth-code mode an existing stored session is kept; the new result is stored only if
        // nobody is logged in, and it is always kept for auth. In normal mode the new result
        // always replaces the stored token.
        if(mView.loginForAuthCode()) {
            if (!mBSAccountRepository.isLoggedIn()) {
                mBSAccountRepository.storeAccessToken(result)
            }
            temporaryAccessToken = result
        }else{
            mBSAccountRepository.storeAccessToken(result)
        }
        // A first-time login goes to profile set-up instead of finishing directly.
        if(result.isFirst) {
            mView.showProfileInit(result)
        }else{
            mView.postLoggedIn(result.sharkId, result.accessToken, result.refreshToken)
        }
    }

    /** One-tap login or bind: ends as login() does. */
    @SuppressLint("CheckResult")
    private fun loginByCarrier(req: Observable<ServerResponse<LoginResult>>) {
        // The loading page shown here is hidden on every outcome. loginRequestSuccess runs before
        // loggedIn. A transport failure is reported as code -1 with the throwable's text.
        mView.showDataLoadingPage()
        req.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mView.hideDataLoadingPage()
                    if (it.code == 0) {
                        mView.loginRequestSuccess()
                        loggedIn(it.data)
                    } else {
                        mView.loginRequestError(it.code, it.message)
                        if (!RemoteDataHandler.toastCommonErrorMsg(it.code)) {
                            mView.toastMsg(it.message)
                        }
                    }
                }, {
                    it.printStackTrace()
                    mView.hideDataLoadingPage()
                    mView.loginRequestError(-1, it.toString())
                    mView.toastNetworkError()
                })
    }

    override fun chooseInternationalPrefix() {
        LogUtils.i(TAG, "chooseInternationalPrefix")
        mView.openPrefixChooser()
    }

    /**
     * Emptiness controls only the clear button; the pattern decides the result and, when no
     * countdown is running, the request button. For example, "1380000000" returns false and
     * disables the button.
     */
    override fun validateNumbers(numbers: String): Boolean {
        if(numbers.isEmpty()) {
            mView.hideClearBtn()
        }else{
            mView.showClearBtn()
        }
        val legal = numbers.matches(MOBILE_EXACT.toRegex())
        Log.i(TAG, "legal = $legal")
        if(!resendWaiting) {
            if (legal) {
                mView.showNormalReqVerificationCodeButton()
            } else {
                mView.showDisabledReqVerificationCodeButton()
            }
        }
        return legal
    }

    /**
     * Returns null for blank input and otherwise checks only the length: "123456" and "abcdef"
     * give true, "12345" gives false.
     */
    override fun validateVerificationCode(code: String): Boolean? {
        Log.e(TAG, "validateVerificationCode")
        return if(code.isBlank()) {
            null
        }else{
            code.length == 6
        }
    }

    override fun validateAll(numbersLegal: Boolean, codeLegal: Boolean?) {
        Log.e(TAG, "validateAll")
        // A null (blank) code disables login whatever the number is; login is enabled only when
        // both checks are true.
        if(codeLegal==null) {
            mView.showDisabledLoginButton()
        }else{
            if(codeLegal && numbersLegal) {
                mView.showNormalLoginButton()
            }else{
                mView.showDisabledLoginButton()
            }
        }
    }

    override fun clearNumbers() {
        Log.e(TAG, "clearNumbers")
        mView.clearNumbersOfInputBox()
    }

    override fun showResendButton() {
        Log.e(TAG, "showResendButton")
        // Ends the countdown state so validateNumbers controls the request button again.
        resendWaiting = false
        mView.hideResendWaitingButton()
    }
}
