/*
 * Links the OAuth screen and its presenter. The view forwards user actions (authorize, cancel) to
 * the presenter, and the presenter drives the view through display, toast, navigation and
 * result-sending callbacks.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface OAuthContract {
    interface Presenter : BasePresenter {

        /**
         * state and scope default to null when callers leave them out.
         */
        fun auth(clientId: String, redirectUri: String, state: String ?= null, scope: String ?= null)

        fun cancel()

    }


    interface View: BaseView<Presenter> {

        val isActive: Boolean

        fun showAppIcon()

        fun showAppName()

        fun showLoginBtn()

        fun showUserInfo(info: String?)

        fun showAvatar(info: String?)

        fun showAuthContentList()

        fun close()

        fun loginByOther()

        fun sendOkMsg(sharkId: String, token: String, state: String?)

        fun sendErrMsg(err: Int)

        fun toastLoggedIn()

        fun toastNetworkError()

        fun toastWebServiceError()

        fun toastInternalError()

        fun onTokenExpired()

        fun startAccountVerify()
    }

}
