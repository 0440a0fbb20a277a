/*
 * Drives an authenticator screen that shows the stored account and lets the user request a phone
 * verification code and then log in with it. start reads the stored login result and fills sharkId
 * and token; getPhoneValidateCode sends that sharkId with the phone number, so if start has not
 * run first an empty sharkId is sent. Both network methods check connectivity first, run the
 * repository request on the IO scheduler and handle the result on the main thread, where each
 * response code is mapped to view calls. A successful login stores the returned data through the
 * repository before the view is told.
 */
package com.mivarex.bsaccount.ui

import android.util.Log

import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.utils.DeviceUtils
import com.mivarex.bsaccount.data.VerificationCodeValidateReq
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * A Presenter manages communications between the Model and View
 * and acts as a mediator between them.
 *
 * @mView:The View.
 * @mBSAccountRepository The Model.
 */
class BSAccountAuthenticatorPresenter(
        private val mView: BSAccountAuthenticatorContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : BSAccountAuthenticatorContract.Presenter {
    /**
     * Filled by start from the stored login result; it stays empty when nothing is stored, and
     * getPhoneValidateCode sends whatever value it holds.
     */
    private var sharkId = ""
    /**
     * Set by start and only passed to the view; no other method here reads it.
     */
    private var token = ""

    companion object {
        @JvmStatic
        val TAG: String = BSAccountAuthenticatorPresenter::class.java.simpleName
    }

    init {
        // Registers itself with the view at construction, so the view can call back into this
        // presenter as soon as the presenter exists.
        mView.mPresenter = this
    }

    override fun start() {
//        将accessToken以及其他账号信息展现于View之上
        val loginResult = mBSAccountRepository.getAccessToken()
        // Each missing level of the stored result falls back to an empty string, so showUserInfo
        // always gets three non-null strings.
        val phone = loginResult?.profile?.phoneNum ?: ""
        sharkId = loginResult?.sharkId ?: ""
        token = loginResult?.accessToken ?: ""
        mView.showUserInfo(phone, sharkId, token)
    }

    override fun showResendButton() {
        Log.e("SignupLoginPresenter", "showResendButton")
        // Only hides the waiting button; this presenter keeps no resend state of its own.
        mView.hideResendWaitingButton()
    }

    override fun getPhoneValidateCode(prefix: Int, numbers: String) {
        if (NetworkUtils.isConnected()) {
            // The request button is disabled before the call; every failing branch below turns it
            // back to normal, while code 0 leaves it disabled and shows the resend-waiting button
            // instead.
            mView.showDisabledReqVerificationCodeButton()
            mBSAccountRepository.getPhoneValidateCode(VerificationCodeValidateReq(prefix, numbers, sharkId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        when (response.code) {
                            // Code 0 clears the input and switches the view to code entry for this
                            // number.
                            0 -> {
                                mView.clearInputText()
                                mView.toastVerificationCodeSent()
                                mView.showReqVerificationCodeView(numbers)
                                mView.showResendWaitingButton()
                            }
                            4014 -> {
                                mView.toastPhoneVerifyError()
                                mView.showNormalReqVerificationCodeButton()
                            }
                            3009 -> {
                                mView.toastTooManyReqToday()
                                mView.showNormalReqVerificationCodeButton()
                            }
                            else -> {
                                Log.e(TAG, "sendVerificationCodeReq_code = " + response.code)
                                mView.showNormalReqVerificationCodeButton()
                                // The server's own message is shown only when toastCommonErrorMsg
                                // returns false for this code.
                                if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                    mView.toastMsg(response.message)
                                }
                            }
                        }
                    }, Consumer {
                        // Runs when the request ends in an error rather than a response code; it
                        // restores the request button and shows the network toast.
                        Log.e("SignupLoginPresenter", "sendVerificationCodeReq network error")
                        it.printStackTrace()
                        mView.showNormalReqVerificationCodeButton()
                        mView.toastNetworkError()
                    })
        } else {
            // While offline no request is sent and the button is left as it was.
            mView.toastNetworkError()
        }
    }

    override fun login(prefix: Int, numbers: String, verificationCode: String) {
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "login")
            // Blank numbers are checked before a blank code, so with both blank only the numbers
            // toast appears.
            if (numbers.isBlank()) {
                mView.toastNumbersBlank()
            } else if (verificationCode.isBlank()) {
                mView.toastVerificationCodeBlank()
            } else {
                // A null IMEI from DeviceUtils is sent as an empty string.
                mBSAccountRepository.loginByVerificationCode(VerificationCodeLoginReq(prefix, numbers, verificationCode, DeviceUtils.getIMEI() ?: ""))

                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { response ->
                            when (response.code) {
                                0 -> {
                                    // The returned data is stored before verifySuccess, so the
                                    // store has happened by the time the view reacts.
                                    mBSAccountRepository.storeAccessToken(response.data)
                                    mView.verifySuccess()
                                }
                                3010 -> {
                                    Log.w(TAG, "login-->3010")
                                    mView.toastInvalidVerificationCode()
                                }
                                else -> {
                                    LogUtils.e(TAG, response)
                                    if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                        mView.toastMsg(response.message)
                                    }
                                }
                            }
                        }, Consumer {
                            Log.e(TAG, "login network error")
                            it.printStackTrace()
                            mView.toastNetworkError()
                        })
            }
        } else {
            mView.toastNetworkError()
        }
    }

    override fun changeConfirmBtnState(code: String) {
        // More than one character enables confirm: "" or "5" hides it, while "58" shows it.
        if (code.length > 1) {
            mView.showConfirmBtn()
        } else {
            mView.hideConfirmBtn()
        }
    }

}
