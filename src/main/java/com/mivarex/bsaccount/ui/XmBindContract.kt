/*
 * Pairs the callbacks and actions of a binding screen: the presenter starts binding or binds with
 * a union ID and nickname, and the view answers with a dialog, toasts and finishing navigation.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface XmBindContract {
    interface View : BaseView<Presenter> {
        fun showBindDialog(phone: String, avatar: String)
        fun goToBindShark()
        fun toastBindSuccess()
        fun toastBindFailed(msg: String)
        fun cancelAndFinish()
        fun jumpAndFinish()
        fun toastAccountInfoError()
        fun bindSuccessBack()
    }

    /**
     * Both parameters of bindXiaomi may be null.
     */
    interface Presenter : BasePresenter {
        /**
         * 开始绑定
         */
        fun startBind()

        /**
         *用米家account绑定
         */
        fun bindXiaomi(unionID: String?, nickName: String?)
    }
}
