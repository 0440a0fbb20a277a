/*
 * Defines the contract between the user-info screen and its presenter. The presenter loads the
 * profile and updates the name, gender, birthday and avatar, then reports back through the View's
 * result, error, toast and error-page callbacks. Update calls carry a key string, and the keyed
 * View callbacks take a key as well.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView
import com.mivarex.bsaccount.data.UserProfileWithBind

import java.io.File

interface InformationContract {
    interface View : BaseView<Presenter> {
        fun updateUserInfo(profile: UserProfileWithBind?)
        fun updateNameResult(data: String)
        fun updateBirthdayResult(key: String, data: String)
        fun updateGenderResult(key: String, data: Int)
        fun updateAvatarResult(img: String)
        fun showError(code: Int, msg: String)
        /**
         * Keyed variant of showError that carries the same key as the update that failed.
         */
        fun showError(key: String, code: Int, msg: String)
        fun showNetworkErrorPage()
        fun showDataLoadErrorPage()
        fun hideErrorPage()
        fun showNameDialog(activity: Activity?, key: String, nameHint: String)
        fun showCheckNameOk()
        fun showCheckNameTooShort()
        fun showCheckNameTooLong()
        fun showCheckNameExpression()
        fun showCheckNameNetworkError()
        fun toastCheckNameError(code:Int)
        fun showCheckNameError(code:Int)
        fun toastCheckNameNetworkError()
        fun toastTokenExpired()
        fun toastNetworkError()
        fun toastImgFormatUnSupported()
        fun toastNameContainForbiddenWords()
        fun close()
        fun sendUserInfoChangedBroadcast()
        fun markProfileCompleted()
        fun stopErrorAnim()
    }

    interface Presenter : BasePresenter {
        fun getProfile()
        fun checkName(key:String,info: String)
        /**
         * Named apart from checkName, which takes the same key and text.
         */
        fun checkAndUpdateName(key:String,info: String)
    fun showNameView(activity: Activity?, key: String)
        fun updateGender(key:String,info: Int)
        /**
         * The birthday goes in as a Long, but updateBirthdayResult reports it back to the View as
         * a String.
         */
        fun updateBirthday(key:String,info: Long)
        fun updateName(key:String,info: String)
        /**
         * The avatar goes in as a File, while updateAvatarResult gives the View a String.
         */
        fun updateAvatar(key:String,file: File)
    }
}
