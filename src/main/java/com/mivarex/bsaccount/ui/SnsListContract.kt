/*
 * Defines how the linked-accounts screen and its presenter talk: the view asks for the list, and
 * the presenter answers with the list, a server error with its code, or a network failure.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView
import com.mivarex.bsaccount.data.AccountBindResp

interface SnsListContract {
    interface Presenter : BasePresenter {
        fun getAccountBindList()
    }

    interface View : BaseView<Presenter> {
        /**
         * 显示账户绑定列表信息
         */
        fun showAccountList(bindList: List<AccountBindResp>)

        /**
         * 提示出错信息
         */
        fun showError(code: Int, msg: String)

        /**
         * 提示网络出错信息
         */
        fun toastNetworkError()
    }
}
