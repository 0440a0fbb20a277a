/*
 * Splits the logout screen into a View that only displays (toasts, button states, user info,
 * closing) and a Presenter that receives the user's actions. BaseView<Presenter> links the two,
 * and the presenter sets itself on the view when it is constructed.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface LogoutContract {
    interface View : BaseView<Presenter> {
        // 验证码重新请求显示
        fun showNormalReqVerificationCodeButton()

        // Toast 为获取验证码
        fun toastVerificationCodeSent()

        /**
         * Called when the server reports 8 codes sent today; the next two answer counts of 9 and
         * 10.
         */
        fun toastTwoReqLeftToday()

        fun toastOneReqLeftToday()

        fun toastLastReqToday()

        // Toast 为短信发送超过次数限制
        fun toastTooManyReqToday()

        // Toast 为错误的手机号码
        fun toastInvalidNumbers()

        // Toast 为错误的网络
        fun toastNetworkError()

        // 隐藏注销按钮
        fun hideLogoutBtn()

        // 显示注销按钮
        fun showLogoutBtn()

        // Toast 为验证码过期或者错误
        fun toastInvalidVerificationCode()

        // 显示注销失败
        fun showLogoutFail(code: Int, msg: String)

        // 退出界面
        fun close(resultCode: Int)

        // 注销成功，清理本地数据
        fun showLogoutSuccess()

        // 验证码重新请求显示倒计时及不可点击的按钮
        fun showResendWaitingButton()

        // 隐藏倒计时，恢复验证码按钮可点击
        fun hideResendWaitingButton()

        // 显示不可点击的请求验证码按钮
        fun showDisabledReqVerificationCodeButton()

        // 显示手机号
        fun showUserInfo(phoneNum: String, sharkId: String, token: String)

        // 埋点
        fun postLogout()


    }

    interface Presenter : BasePresenter {
        // 取消
        fun cancel()

        // 请求发送验证码
        fun sendVerificationCodeReq(sharkId: String, token: String)

        // 取消验证码重新请求显示
        fun showResendButton()

        // 注销服务器操作
        fun logoutOnService(code: String, sharkId: String, token: String)

        // 注销成功清理本地数据
        fun clearLocalData()

        // 展示注销按钮
        fun showLogoutBtn(code: String)

    }
}
