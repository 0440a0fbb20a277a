/*
 * Defines both sides of the third-party account binding screen. The presenter takes a platform's
 * auth code and optional access token, or a request for the list of bindings, and drives the view
 * through loading, toast, error and page-display callbacks.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.data.AccountBindResp

/**
 * 类描述：账号绑定Contract
 */
interface AccountBindContract {
    interface View : com.mivarex.bsaccount.BaseView<Presenter> {

        fun close();

        //展示账户绑定页面
        fun showAccountBindPage(bindList: List<AccountBindResp>?)

        //展示网络错误提示
        fun toastNetworkError()

        //展示绑定成功提示
        fun toastBindSuccess()

        //展示绑定取消提示
        fun toastBindCanceled()

        //展示绑定出错提示
        fun toastBindFailed()

        //展示第三方应用未安装提示
        fun toastAppNotInstalled(platform: Int)

        //展示数据加载页面
        fun showDataLoadingPage()

        //隐藏数据加载页面
        fun hideDataLoadingPage()

        //发送绑定消息
        fun sendBindMsg()

        //绑定完成后的处理
        fun postBind()

        //展示错误提示
        fun showError(code: Int, msg: String)

    }

    interface Presenter : com.mivarex.bsaccount.BasePresenter {
        //绑定第三方账号，拿到第三方 authCode 和 accessToken 进行绑定
        fun bindThird(platform: Int, authCode: String, accessToken: String? = null)

        /**
         * Fetches the current bindings; on success the presenter passes the list to
         * showAccountBindPage, whose parameter allows null.
         */
        fun getAccountBindList()
    }
}
