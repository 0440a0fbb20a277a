/*
 * Pairs the view and presenter of the bind-check flow. The presenter calls View methods to start a
 * check, open binding, log in or finish, and the view calls Presenter methods with the auth code
 * it receives.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

/**
 * 功能描述: (1)检查在小米登录时的第三方账号绑定状态。(2)有小米账号登录。交互契约类
 **/
interface CheckXmBoundSharkContract {
    interface View : BaseView<Presenter>{
        fun loginViaThird()
        fun postLoggedIn(sharkId: String,accessToken: String,refreshToken: String)
        fun checkXmBindStatus()
        fun cancelAndBack(userBack:Boolean)
        fun bindSuccessBack(success: Boolean)
        fun goToBindAccount(unionId:String,nickname: String,avatar: String)
    }

    interface Presenter : BasePresenter {
        fun checkIfBoundShark(platform: Int, code: String)
        fun loginViaThird(platform: Int, code: String)
    }
}
