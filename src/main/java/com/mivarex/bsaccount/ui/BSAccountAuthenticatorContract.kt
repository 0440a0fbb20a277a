/*
 * Defines the two-way contract between the phone sign-in screen and its presenter. The Presenter
 * takes user actions: code requests, login, countdown end and every input change. It replies only
 * through View calls that switch from number to code entry, toggle buttons and show messages.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

class BSAccountAuthenticatorContract {
    interface View : BaseView<Presenter>{
        fun showUserInfo(phoneNum: String, sharkId: String, token: String)
        fun verifySuccess()
        fun showReqVerificationCodeView(verifiedNumber : String)
        fun clearInputText()
        fun toastMsg(msg : String)
        fun toastVerificationCodeSent()
        fun toastPhoneVerifyError()
        fun showResendWaitingButton()
        fun showNormalReqVerificationCodeButton()
        fun showDisabledReqVerificationCodeButton()
        fun hideResendWaitingButton()
        fun showConfirmBtn()
        fun hideConfirmBtn()
        fun toastInvalidVerificationCode()
        fun toastInvalidNumbers()
        fun toastNetworkError()
        fun toastTooManyReqToday()
        fun toastTwoReqLeftToday()
        fun toastOneReqLeftToday()
        fun toastLastReqToday()
        fun toastNumbersBlank()
        fun toastVerificationCodeBlank()
    }
    interface Presenter : BasePresenter{
        fun getPhoneValidateCode(prefix : Int, numbers :String)
        /**
         * The activity passes the number accepted in step 0 and the typed code.
         */
        fun login(prefix: Int, numbers:String, verificationCode : String)
        fun showResendButton()
        /**
         * Gets the full input text after each change, whether it holds the number in step 0 or the
         * code in step 1.
         */
        fun changeConfirmBtnState(code: String)
    }
}
