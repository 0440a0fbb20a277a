/*
 * Declares the view and presenter contract for binding a phone number to an account with a
 * verification code. The presenter takes user input (prefix, numbers, code, union ID, platform,
 * nickname) and answers by calling View methods that switch buttons, signs and toasts. The
 * presenter places itself in the view's mPresenter. validateNumbers and validateVerificationCode
 * produce the values that validateAll combines to choose the login button state.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

/**
 *
 * Signup Login Fragment contract
 *
 */

interface BindSharkContract {

    /**
     * showPrefix defaults to null, and the presenter's start relies on that default by calling it
     * with no argument.
     */
    interface View : BaseView<Presenter> {
        /*
         * 关闭该View本身
         */
        fun close()
        /*
         * 取消并关闭View本身
         */
        fun cancelAndFinish()
        /**
         * 设置所选定的国际区号
         */
        fun showPrefix(prefix: Int? = null)
        /**
         * 打开国际区号选择器
         */
        fun openPrefixChooser()
        /**
         * 显示清除号码按钮
         */
        fun showClearBtn()
        /**
         * 隐藏清除号码按钮
         */
        fun hideClearBtn()
        /**
         * 清空号码输入框内文字
         */
        fun clearNumbersOfInputBox()
        /**
         * 显示正常的获取验证码按钮
         */
        fun showNormalReqVerificationCodeButton()
        /**
         * 显示禁用的获取验证码按钮
         */
        fun showDisabledReqVerificationCodeButton()
        /**
         * 显示验证码重发等待按钮
         */
        fun showResendWaitingButton()
        /**
         * 隐藏验证码重发等待按钮
         */
        fun hideResendWaitingButton()
        /**
         * 显示合法或不合法的验证码标识
         */
        fun showLegalVerificationCodeSign(legal: Boolean?)
        /**
         * 隐藏验证码标识
         */
        fun hideLegalVerificationCodeSign()
        /**
         * 显示正常的登录按钮
         */
        fun showNormalLoginButton()
        /**
         * 显示禁用的登录按钮
         */
        fun showDisabledLoginButton()
        /**
         * 显示政策提示
         */
        fun showPolicyHint()
        /**
         * Toast信息
         */
        fun toastInternalError()
        /**
         * Like the others in this group, these take no arguments, so the method name alone picks
         * the message.
         */
        fun toastWebServiceError()
        fun toastRequestTimeout()
        fun toastVerificationCodeSent()
        fun toastInvalidNumbers()
        fun toastInvalidVerificationCode()
        fun toastExpiredVerificationCode()
        fun toastTwoReqLeftToday()
        fun toastOneReqLeftToday()
        fun toastLastReqToday()
        fun toastTooManyReqToday()
        fun toastNetworkError()
        fun toastLoggedIn()
        fun toastPhoneAlreadyBounded()
        /**
         * Used for codes that RemoteDataHandler.toastCommonErrorMsg does not take, carrying the
         * server's message text.
         */
        fun toastMsg(msg: String)
        fun toastNumbersBlank()
        fun toastVerificationCodeBlank()
        /**
         * 展示空验证码
         */
        fun showEmptyVerificationCodeInputBox()
        /**
         * View是否仍存活
         */
        fun isActive(): Boolean
        /**
         * 发送验证成功信息
         */
        fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String)

        /**
         * Called on a successful bind in both the logged-in path and the bind-and-login path,
         * always just before sendBindMsg.
         */
        fun onBindSuccess()

        /**
         * 发送绑定成功广播
         */
        fun sendBindMsg()

        /**
         * 发送取消绑定广播
         */
        fun sendCancelledBroadcast()
    }

    /**
     * showResendButton ends the resend wait that a successful sendVerificationCodeReq starts.
     */
    interface Presenter : BasePresenter {
        /**
         * 发送验证码
         */
        fun sendVerificationCodeReq(prefix: Int, numbers: String)
        /**
         * 登陆
         */
        fun bindShark(prefix: Int, numbers: String, verificationCode: String, unionId: String, platform: Int, nickname: String)
        /**
         * 选择国际号码
         */
        fun chooseInternationalPrefix()
        /**
         * 验证手机号码
         */
        fun validateNumbers(numbers: String): Boolean
        /**
         * 验证验证码
         * null：未输入状态
         * true： 合法
         * false：不合法
         */
        fun validateVerificationCode(code: String): Boolean?
        /**
         * 统一验证以激活登录按钮
         */
        fun validateAll(numbersLegal: Boolean, codeLegal: Boolean?)
        /**
         * 清除号码
         */
        fun clearNumbers()
        /**
         * 等待结束后隐藏重发等待按钮
         */
        fun showResendButton()
        /**
         * 点击后取消登录
         */
        fun cancel()
    }
}
