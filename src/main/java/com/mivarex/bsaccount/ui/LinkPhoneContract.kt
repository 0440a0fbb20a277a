/*
 * Defines the contract between the phone-linking screen and its presenter. The presenter validates
 * the number and verification code, requests codes, links an account and logs in, and handles
 * authorisation. The view exposes the toasts, button states, input clearing and result messages
 * that the presenter drives. View is typed to this Presenter through BaseView.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface LinkPhoneContract {

    interface View : BaseView<Presenter> {
        fun toastNetworkError()

        /**
         * state is nullable, matching the optional state parameter of auth.
         */
        fun sendOkMsg(token: String, state: String?)

        fun sendErrMsg(err: Int)

        fun close()

        fun loginForAuthCode(): Boolean

        fun sendBindMsg()

        fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String)

        fun showUserInfo()

        fun showResendWaitingButton()

        fun hideResendWaitingButton()

        fun toastVerificationCodeSent()

        /**
         * These toasts report how many verification code requests remain for the day, one call for
         * each count.
         */
        fun toastOneReqLeftToday()

        fun toastTwoReqLeftToday()

        fun toastLastReqToday()

        fun toastTooManyReqToday()

        fun showPolicyHint()

        fun toastMsg(msg: String)

        fun toastBindSuccess()

        /**** handle button clicked action ****/
        fun openPrefixChooser()

        fun clearNumbersOfInputBox()

        fun hideClearBtn()

        fun showClearBtn()

        /**
         * Returns whether the view is active.
         */
        fun isActive(): Boolean

        fun showDisabledLoginButton()

        fun showNormalLoginButton()

        fun showDisabledReqVerificationCodeButton()

        fun showNormalReqVerificationCodeButton()

        /**** check input ****/
        fun toastNumbersBlank()

        fun toastInvalidNumbers()

        fun toastVerificationCodeBlank()

        fun toastInvalidVerificationCode()

        /**** error message ****/
        fun toastPhoneAlreadyBounded()

        /**** show ****/
        fun showPrefix(prefix: Int? = null)
    }

    /**
     * Presenter counterpart of View, extending BasePresenter.
     */
    interface Presenter : BasePresenter {
        fun validateNumbers(numbers: String): Boolean

        /**
         * Returns a nullable Boolean, unlike validateNumbers, so callers must handle null as well
         * as true and false.
         */
        fun validateVerificationCode(code: String): Boolean?

        // 返回 "跳过登录"
        fun abortLogin()

        // 点击 "发送验证码"
        fun sendVerificationCodeReq(prefix: Int, numbers: String)

        // 展示重新获取验证码的按钮
        fun showResendButton()

        // 点击 "登录"
        fun linkAndLoginShark(platform: Int, unionId: String, prefix: Int,
                              numbers: String, verificationCode: String)

        // 选择国际区号
        fun chooseInternationalPrefix()

        // 清空手机号码编辑框内的内容
        fun clearNumbers()

        // 取消登录
        fun cancel()

        /**
         * state and scope default to null, so callers may pass only clientId and redirectUri;
         * implementations inherit these defaults.
         */
        fun auth(clientId: String, redirectUri: String, state: String? = null, scope: String? = null)
    }
}
