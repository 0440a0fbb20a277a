/*
 * Handles the bind screen: it requests verification codes, checks the phone number and code as
 * they are typed, and binds an account to a phone number. resendWaiting is set when a code request
 * succeeds and cleared by showResendButton; while it is set, validateNumbers leaves the request
 * button alone, so typing cannot re-enable it during the wait. bindShark checks the input, then
 * calls bindXmWithShark when the repository reports a login, or otherwise bindAndLogin, which also
 * stores the returned tokens and posts them to the view. Network calls run on the IO scheduler and
 * deliver results on the main thread, where response codes are mapped to view calls.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log

import com.mivarex.bsaccount.data.BindAndLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.XmBindSharkReq
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

/**
 * Signup login fragment 相关 Presenter
 */

class BindSharkPresenter(
        private val mView: BindSharkContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : BindSharkContract.Presenter 
{
    private var resendWaiting = false
    private val MOBILE_EXACT: String

    companion object {
        const val TAG = "SignupLoginPresenter"
    }

    init {
        mView.mPresenter = this
        // Matches only 11 digits that start with 1: "13800000000" passes, while a 10-digit number
        // or one starting with 2 fails; the prefix argument plays no part.
        MOBILE_EXACT = "^1\\d{10}$" // 电话号码正则表达式
    }

    /*
     * 发送验证码
     */
    @SuppressLint("CheckResult")
    override fun sendVerificationCodeReq(prefix: Int, numbers: String) {
        Log.i(TAG, "sendVerificationCodeReq")

        // The button is disabled first; success switches to the resend-waiting button, and each
        // failing branch turns it back to normal.
        mView.showDisabledReqVerificationCodeButton()
        mBSAccountRepository.requestVerificationCode(VerificationCodeReq(prefix, numbers))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    when (response.code) {
                        0 -> {
                            mView.showResendWaitingButton()
                            resendWaiting = true
                            // times comes from the server; 8, 9 and 10 pick the two-left, one-left
                            // and last-request toasts, and any other count gets the plain sent
                            // toast.
                            when (response.data.times) {
                                8 -> mView.toastTwoReqLeftToday()
                                9 -> mView.toastOneReqLeftToday()
                                10 -> mView.toastLastReqToday()
                                else -> mView.toastVerificationCodeSent()
                            }
                        }
                        3009 -> {
                            Log.w(TAG, "sendVerificationCodeReq-->3009")
                            mView.showNormalReqVerificationCodeButton()
                            mView.toastTooManyReqToday()
                        }
                        else -> {
                            Log.e(TAG, "sendVerificationCodeReq_code =" + response.code)
                            mView.showNormalReqVerificationCodeButton()
                            // Codes that toastCommonErrorMsg does not take are shown as an
                            // invalid-number toast instead of the server message.
                            if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                mView.toastInvalidNumbers()
                            }
                        }
                    }
                }, Consumer {
                    Log.e(TAG, "sendVerificationCodeReq network error")
                    it.printStackTrace()
                    mView.showNormalReqVerificationCodeButton()
                    mView.toastNetworkError()
                })
    }

    /**
     * 登陆 或者 绑定闪迪账号
     */
    override fun bindShark(prefix: Int, numbers: String, verificationCode: String, unionId: String, platform: Int, nickname: String) {
        // Checks run in this order: blank numbers, blank code, then format; only the first failure
        // is toasted.
        if (numbers.isBlank()) { // 号码为空
            mView.toastNumbersBlank()
        } else if (verificationCode.isBlank()) {// 验证码为空
            mView.toastVerificationCodeBlank()
        } else {
            // Reusing validateNumbers also updates the clear button and, outside a resend wait,
            // the request button.
            val validateNumbers = validateNumbers(numbers)
            Log.w(TAG, "validateNumbers = $validateNumbers")
            if (!validateNumbers) {// 验证不合法
                mView.toastInvalidNumbers()
                return
            }
             // 通用登陆逻辑
            mView.showDisabledLoginButton()
            // The login button is disabled before either path runs; every non-success branch in
            // both paths re-enables it, while success leaves it disabled.
            if (!mBSAccountRepository.isLoggedIn()) {
                bindAndLogin(prefix, numbers, verificationCode, unionId, platform)
            } else {
                // Already logged in: the request carries the nickname, and the platform argument
                // is not passed on this path.
                mBSAccountRepository.bindXmWithShark(XmBindSharkReq(unionId, nickname, prefix, numbers, verificationCode))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { response ->
                            when (response.code) {
                                0 -> {
                                    mView.onBindSuccess()
                                    mView.sendBindMsg()
                                }
                                3010 -> {
                                    mView.toastInvalidVerificationCode()
                                    mView.showNormalLoginButton()
                                }
                                4012 -> {
                                    mView.toastPhoneAlreadyBounded()
                                    mView.showNormalLoginButton()
                                }
                                else -> {
                                    if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                        mView.toastMsg(response.message)
                                    }
                                    LogUtils.e(TAG, response)
                                    mView.showNormalLoginButton()

                                }
                            }
                        }, Consumer {
                            Log.e(TAG, "login network error")
                            it.printStackTrace()
                            mView.toastNetworkError()
                            mView.showNormalLoginButton()
                        })
            }
        }
    }

    // 绑定闪迪账号
    private fun bindAndLogin(prefix: Int, numbers: String, verificationCode: String, unionId: String, platform: Int) {
        Log.i(TAG, "login")
        // Not logged in: this request carries the platform but not the nickname.
        mBSAccountRepository.bindAndLoginShark(BindAndLoginReq(unionId, platform, prefix, numbers, verificationCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    when (response.code) {
                        0 -> {
                            // 将最新的 accessToken 信息缓存至本地
                            // The token is stored before the view is told of success, and
                            // postLoggedIn then gets the same sharkId and tokens.
                            mBSAccountRepository.storeAccessToken(response.data)
                            mView.onBindSuccess()
                            mView.sendBindMsg()
                            mView.postLoggedIn(response.data.sharkId, response.data.accessToken, response.data.refreshToken)
                        }
                        3010 -> {
                            mView.toastInvalidVerificationCode()
                            mView.showNormalLoginButton()
                        }
                        4012 -> {
                            mView.toastPhoneAlreadyBounded()
                            mView.showNormalLoginButton()
                        }
                        else -> {
                            if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                mView.toastMsg(response.message)
                            }
                            LogUtils.e(TAG, response)
                            mView.showNormalLoginButton()

                        }
                    }
                }, Consumer {
                    Log.e(TAG, "login network error")
                    it.printStackTrace()
                    mView.toastNetworkError()
                    mView.showNormalLoginButton()
                })
    }

    override fun chooseInternationalPrefix() {
        LogUtils.i(TAG, "chooseInternationalPrefix")
        mView.openPrefixChooser()
    }

    override fun validateNumbers(numbers: String): Boolean {
        if (numbers.isEmpty()) {
            // The clear button depends only on emptiness, so "12" shows it even though the number
            // is not legal.
            mView.hideClearBtn()
        } else {
            mView.showClearBtn()
        }

        val legal = Pattern.matches(MOBILE_EXACT, numbers)
        Log.i(TAG, "legal = $legal")

        // While resendWaiting is true, the request button keeps its waiting state whatever is
        // typed.
        if (!resendWaiting)
            if (legal)
                mView.showNormalReqVerificationCodeButton()
            else
                mView.showDisabledReqVerificationCodeButton()

        return legal
    }

    override fun validateVerificationCode(code: String): Boolean? {
        Log.e(TAG, "validateVerificationCode")
        // A blank code means nothing has been entered and yields null; otherwise only the length
        // counts: "12345" gives false, and any six characters give true, digits or not.
        return if (code.isBlank()) {
            null
        } else {
            code.length == 6
        }
    }

    override fun validateAll(numbersLegal: Boolean, codeLegal: Boolean?) {
        Log.e(TAG, "validateAll")
        when {
            // A null code keeps login disabled; after that branch codeLegal is smart-cast to
            // Boolean, and login is enabled only when both values are true.
            codeLegal == null -> mView.showDisabledLoginButton()
            codeLegal && numbersLegal -> mView.showNormalLoginButton()
            else -> mView.showDisabledLoginButton()
        }
    }

    override fun clearNumbers() {
        Log.e(TAG, "clearNumbers")
        mView.clearNumbersOfInputBox()
    }

    // BasePresenter implement
    override fun start() {
        Log.i(TAG, "start")
        // Called with no argument, so the view receives the null default.
        mView.showPrefix()
        mView.clearNumbersOfInputBox()
    }

    /**
     * 重发等待结束，隐藏重发等待按钮
     */
    override fun showResendButton() {
        Log.e(TAG, "showResendButton")
        // Clearing the flag lets the next validateNumbers call set the request button from the
        // number's legality again.
        resendWaiting = false
        mView.hideResendWaitingButton()
    }

    override fun cancel() {

    }
}
