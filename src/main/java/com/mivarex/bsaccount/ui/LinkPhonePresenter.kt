/*
 * Drives a phone-linking login screen. It checks the mobile number's format and the code's length,
 * requests an SMS verification code, and then binds the number to the account given by platform
 * and unionId and logs in. It can then exchange the resulting access token for an authorization
 * code. Each repository call runs on the io scheduler and reports back on the main thread, where
 * the response code decides which view methods run. resendWaiting is set after a code is sent and
 * cleared by showResendButton, and temporaryAccessToken is filled by a successful link in
 * auth-code mode and read by auth, so auth must follow that link.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log
import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.AuthTokenResp
import com.mivarex.bsaccount.data.BindAndLoginReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.VerificationCodeResp
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LinkPhonePresenter(
        private val mView: LinkPhoneContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : LinkPhoneContract.Presenter {

    /**
     * Holds the login result for this session only. It is set only when a link succeeds while the
     * view is in auth-code mode, and it stays null until then; auth reads it instead of the stored
     * token in that mode.
     */
    private var temporaryAccessToken: LoginResult? = null

    companion object {
        const val TAG = "LinkPhonePresenter"
    }

    /**
     * Accepts exactly eleven digits starting with 1, so "13812345678" passes but "+8613812345678",
     * "1381234567" and numbers with spaces fail; the prefix is not part of this check.
     */
    private val MOBILE_EXACT = "^1\\d{10}$"
    /**
     * Is true from a successful code send until showResendButton runs; while it is true,
     * validateNumbers leaves the request button alone so typing cannot cut the wait short.
     */
    var resendWaiting = false

    init {
        // Registers this presenter with the view at construction, so the view can call back before
        // start runs.
        mView.mPresenter = this
    }

    override fun clearNumbers() {
        Log.e(TAG, "clearNumbers")
        mView.clearNumbersOfInputBox()
    }

    override fun showResendButton() {
        Log.e(TAG, "showResendButton")
        // Clearing the flag lets the next validateNumbers call enable or disable the request
        // button again based on the number.
        resendWaiting = false
        mView.hideResendWaitingButton()
    }

    @SuppressLint("CheckResult")
    override fun sendVerificationCodeReq(prefix: Int, numbers: String) {
        Log.i(TAG, "sendVerificationCodeReq")
        // The button is disabled before the request so repeated taps cannot send duplicate
        // requests. Every failure path re-enables it, while success swaps it for the waiting
        // button.
        mView.showDisabledReqVerificationCodeButton()
        mBSAccountRepository.requestVerificationCode(
                VerificationCodeReq(prefix, numbers))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ServerResponse<VerificationCodeResp>> {
                    override fun accept(response: ServerResponse<VerificationCodeResp>) {
                        when(response.code) {
                            0 -> {
                                mView.showResendWaitingButton()
                                resendWaiting = true
                                // Warn as the daily request count approaches its limit
                                when(response.data.times) {
                                    // Counts 8, 9 and 10 each get their own warning toast, and any
                                    // other count, including values above 10, gets the plain sent
                                    // toast.
                                    8 -> mView.toastTwoReqLeftToday()
                                    9 -> mView.toastOneReqLeftToday()
                                    10 -> mView.toastLastReqToday()
                                    else -> mView.toastVerificationCodeSent()
                                } }
                            // Too many requests today
                            3009 -> {
                                Log.w(TAG, "sendVerificationCodeReq-->3009")
                                mView.showNormalReqVerificationCodeButton()
                                mView.toastTooManyReqToday()
                            }
                            else -> {
                                Log.e(TAG, "sendVerificationCodeReq_code =${response.code}")
                                mView.showNormalReqVerificationCodeButton()
                                // toastCommonErrorMsg reports whether it showed a message for this
                                // code, and only codes it does not handle fall back to the
                                // invalid-numbers toast.
                                if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                    mView.toastInvalidNumbers()
                                }
                            } } } }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        Log.e(TAG, "sendVerificationCodeReq network error")
                        e.printStackTrace()
                        // A network failure re-enables the request button but leaves resendWaiting
                        // unchanged, which is still false unless an earlier send succeeded.
                        mView.showNormalReqVerificationCodeButton()
                        mView.toastNetworkError()
                    } }) }

    override fun validateNumbers(numbers: String): Boolean {
        // The clear button follows whether the field has any text at all, whatever its validity.
        if (numbers.isEmpty()) {
            mView.hideClearBtn()
        } else {
            mView.showClearBtn()
        }
        val legal = numbers.matches(MOBILE_EXACT.toRegex())
        Log.i(TAG, "legal = $legal")
        // During the resend wait the button state belongs to the waiting display, so the result is
        // returned without touching it.
        if (!resendWaiting) {
            if (legal) {
                mView.showNormalReqVerificationCodeButton()
            } else {
                mView.showDisabledReqVerificationCodeButton()
            } }
        return legal }

    override fun validateVerificationCode(code: String): Boolean? {
        Log.e(TAG, "validateVerificationCode")
        // Returns three states: null when the code is blank or whitespace only, true for exactly
        // six characters, and false otherwise. The characters are not checked for digits, so
        // "12a456" gives true.
        return if (code.isBlank()) null else code.length == 6 }

    override fun chooseInternationalPrefix() {
        Log.i(TAG, "chooseInternationalPrefix")
        mView.openPrefixChooser() }

    @SuppressLint("CheckResult")
    override fun linkAndLoginShark(
            platform: Int,
            unionId: String,
            prefix: Int,
            numbers: String,
            verificationCode: String
    ) {
        Log.i(TAG, "linkAndLoginShark")

        // The blank checks come first so empty fields get their own toasts before the format check
        // runs.
        if (numbers.isBlank()) {
            mView.toastNumbersBlank()
        } else if (verificationCode.isBlank()) {
            mView.toastVerificationCodeBlank()
        } else {
            // Calling validateNumbers here also updates the clear and request buttons as a side
            // effect.
            val validateNumbers = validateNumbers(numbers)
            Log.w(TAG, "validateNumbers = $validateNumbers")
            if (!validateNumbers) {
                mView.toastInvalidNumbers()
                return
            }
            // The login button stays disabled while the request runs. Every non-success branch and
            // the error handler re-enable it, while success leaves it disabled.
            mView.showDisabledLoginButton()
            mBSAccountRepository.bindAndLoginShark(
                    BindAndLoginReq(
                            unionId,
                            platform,
                            prefix,
                            numbers,
                            verificationCode
                    ))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<ServerResponse<LoginResult>> {
                        override fun accept(response: ServerResponse<LoginResult>) {
                            when(response.code) {
                                0 -> {
                                    val loginResult = response.data
                                    // When logging in for an auth code, keep the token only for this session
                                    if (!mView.loginForAuthCode()) {
                                        mBSAccountRepository.storeAccessToken(loginResult)
                                    } else {
                                        // In auth-code mode the token is stored only if nobody is
                                        // already logged in, so an existing stored session is not
                                        // overwritten. It is kept in temporaryAccessToken either
                                        // way, for auth to use.
                                        if (!mBSAccountRepository.isLoggedIn()) {
                                            mBSAccountRepository.storeAccessToken(loginResult)
                                        }
                                        temporaryAccessToken = loginResult
                                    }
                                    mView.toastBindSuccess()
                                    mView.sendBindMsg()
                                    // The id and both tokens are handed to the view after the
                                    // toast and the bind message.
                                    mView.postLoggedIn( response.data.sharkId,
                                            response.data.accessToken,
                                            response.data.refreshToken
                                    )
                                }
                                // Invalid verification code
                                3010 -> {
                                    mView.toastInvalidVerificationCode()
                                    mView.showNormalLoginButton()
                                }
                                // Phone number already bound
                                4012 -> {
                                    mView.toastPhoneAlreadyBounded()
                                    mView.showNormalLoginButton()
                                }
                                else -> {
                                    // This is the same fallback as for code requests, except that
                                    // the server's own message is shown when no common message
                                    // applies.
                                    if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                        mView.toastMsg(response.message)
                                    }
                                    mView.showNormalLoginButton()
                                }
                            } } }, object : Consumer<Throwable> {
                        override fun accept(e: Throwable) {
                            Log.e(TAG, "link network error")
                            e.printStackTrace()
                            mView.toastNetworkError()
                            mView.showNormalLoginButton() } }) } }

    override fun auth(clientId: String, redirectUri: String, state: String?, scope: String?) {
        LogUtils.d(TAG, "auth")
        // The token source must match where linkAndLoginShark put the token for the current mode,
        // or auth finds null.
        val token = if (mView.loginForAuthCode()) {
            temporaryAccessToken
        } else {
            mBSAccountRepository.getAccessToken()
        }
        if (token != null) {
            mBSAccountRepository.reqAuthToken(AuthTokenReq(clientId, redirectUri, state, scope), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ServerResponse<AuthTokenResp>> {
                    override fun accept(response: ServerResponse<AuthTokenResp>) {
                        if (response.code == 0) {
                            mView.sendOkMsg(response.data.code, response.data.state)
                        } else {
                            Log.w(TAG, "should not be here, code: ${response.code}, message: ${response.message}")
                            // Any nonzero response code maps to -4, the same value as a network
                            // error, and only AccessTokenInvalidException maps to -5.
                            mView.sendErrMsg(-4)
                        }
                        // The view is closed after every response and every error, so auth ends
                        // the screen whatever the outcome.
                        mView.close()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        e.printStackTrace()
                        if (e is AccessTokenInvalidException) {
                            Log.w(TAG, "token Expired")
                            mView.sendErrMsg(-5)
                        } else {
                            Log.e(TAG, "network error")
                            mView.sendErrMsg(-4)
                        }
                        mView.close()
                    }
                })
        } else {
            // With no token, the screen closes without sending any ok or error message.
            Log.w(TAG, "no invalid token, should NOT be here")
            mView.close()
        }
    }

    override fun cancel() {
        Log.i(TAG, "cancel")
        // The -1 error is sent only in auth-code mode; otherwise cancel only logs.
        if (mView.loginForAuthCode()) {
            mView.sendErrMsg(-1)
        }
    }

    /**
     * This method only logs and changes no state.
     */
    override fun abortLogin() {
        Log.i(TAG, "abortLogin")
    }

    override fun start() {
        Log.i(TAG, "start")
        // Starting shows the prefix and empties the number box, so start can reset the screen on
        // each call.
        mView.showPrefix()
        mView.clearNumbersOfInputBox() }
}
