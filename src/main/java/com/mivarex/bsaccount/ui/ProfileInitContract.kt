/*
 * Defines what the profile-setup screen and its presenter call on each other. The view reports
 * check and submit outcomes and toasts. The presenter takes name, birthday, gender and avatar
 * input, each with a nullable login result that supplies the credentials.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView
import com.mivarex.bsaccount.data.LoginResult

import java.io.File
import java.util.Date

interface ProfileInitContract {

    interface View : BaseView<Presenter> {
        /**
         * The presenter passes true when skipping or when every field is already saved, and false
         * after a successful full submit.
         */
        fun close(skip: Boolean)
        fun showProfileInitForm()
        fun showSubmitBtnSuccess()
        fun showSubmitAvatarSuccess(img: String)
        fun showSubmitAvatarFail(code: Int, msg: String)
        fun showCheckNameOk()
        fun showCheckNameExpression()
        fun showCheckNameTooShort()
        fun showCheckNameTooLong()
        fun showCheckBirthdaySuccess(netBirthday: Long, localBirthday: String)
        fun showCheckBirthdayFail()
        fun showCheckNameError(code: Int)
        fun showCheckNameNetworkError()
        fun showSkipBtn()
        fun isActive(): Boolean
        fun ToastSubmitFail()
        fun toastCheckNameNull()

        fun toastNetworkError()
        fun toastCheckBirthdayNull()
        fun toastInternalError()
        fun toastWebServiceError()
        /**
         * Called after any single successful save, whether of avatar, name, gender or birthday.
         */
        fun markProfileCompleted()
    }

    interface Presenter : BasePresenter {
        fun submitInfo(name: String, gender: Int, birthday: Long, loginResult: LoginResult?)


        fun submitAvatar(file: File, loginResult: LoginResult?)

        fun checkName(name: String, loginResult: LoginResult?)

        fun checkBirthday(time: Date, loginResult: LoginResult?)

        fun clearImg(path: String)
        fun skip()
        fun updateGender(gender: Int, loginResult: LoginResult?)
    }

}
