/*
 * Defines the authorization flow between the auto-login screen and its presenter. The presenter
 * checks login state and requests an authorization code, and the view delivers the result,
 * restarts login on token expiry and shows toasts.
 */
package com.mivarex.bsaccount.ui

/**
 * 类描述：自动登录Contract
 */
interface
AutoLoginContract {

    interface Presenter : com.mivarex.bsaccount.BasePresenter {
        /**
         * 是否已登录
         */
        fun isLoggedIn(): Boolean

        fun auth(
            clientId: String,
            redirectUri: String,
            state: String? = null,
            scope: String? = null
        )
    }

    interface View : com.mivarex.bsaccount.BaseView<Presenter> {

        fun sendOkMsg(token: String, state: String?)

        //发送登录错误消息
        fun sendErrMsg(err: Int)

        //token过期后的回调
        fun onTokenExpired()

        //启动登录
        fun startAccountVerify()

        //关闭当前页面
        fun close()

        //弹出已登录提示
        fun toastLoggedIn()

        //弹出内部错误提示
        fun toastInternalError()

        //弹出Web服务提示
        fun toastWebServiceError()

        //弹出网络错误
        fun toastNetworkError()

        /**
         * Reports whether the view can still take callbacks; the activity returns false once it is
         * finishing.
         */
        fun isActive(): Boolean
    }
}
