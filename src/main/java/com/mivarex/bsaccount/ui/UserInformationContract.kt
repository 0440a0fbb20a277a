/*
 * Defines the calls between the user information screen and its presenter. The view asks for the
 * profile. The presenter can answer by updating the profile, reporting errors or an expired token,
 * closing the screen, or switching the error pages and animation. Because the view also extends
 * NetworkErrorView, it inherits that interface's members as well. showError has two overloads, one
 * of which takes a key before the code.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView
import com.mivarex.bsaccount.data.UserProfileWithBind

interface UserInformationContract {
    interface Presenter : BasePresenter {
        fun getProfile()
    }

    interface View : BaseView<Presenter>, NetworkErrorView {
        /**
         * 更新个人信息
         */
        fun updateUserInfo(profile: UserProfileWithBind?)

        /**
         * 显示错误信息
         */
        fun showError(key: String, code: Int, msg: String)

        /**
         * 令牌过期
         */
        fun toastTokenExpired()

        /**
         * 关闭页面
         */
        fun close()

        /**
         * 结束错误动画
         */
        fun stopErrorAnim()

        /**
         * 显示数据加载出错页面
         */
        fun showDataLoadErrorPage()

        /**
         * 显示网络出错页面
         */
        fun showNetworkErrorPage()

        /**
         * 隐藏错误页面
         */
        fun hideErrorPage()

        /**
         * 提示网络错误
         */
        fun toastNetworkError()

        /**
         * 显示出错信息
         */
        fun showError(code: Int, msg: String)
    }
}
