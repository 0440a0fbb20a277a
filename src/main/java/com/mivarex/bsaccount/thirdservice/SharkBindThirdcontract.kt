/*
 * Pairs the view and presenter for the bind flow: the service implements View, which supplies the
 * auth-code request, broadcasts, toasts and closing, while Presenter adds bindThird to
 * BasePresenter for the network step.
 */
package com.mivarex.bsaccount.thirdservice

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface SharkBindThirdcontract {

    interface View: BaseView<Presenter> {
        fun startBindThird()
        fun getXmAuthCode(): Boolean
        fun sendBindMsg()
        fun onBindSuccess()
        fun onBindError()
        fun close()
        fun toastBindSuccess()
        fun toastAlreadyBound(platform: Int, msg: String)
        fun toastMsg(msg: String)
        fun showError(code: Int, msg: String)
    }

    interface Presenter: BasePresenter {
        fun bindThird(platform: Int, authCode: String)
    }
}
