/*
 * Pairs the real-name verification screen with its presenter. The presenter only exposes verify,
 * while the view receives the result, the cancel path, toast prompts and close.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

class RealNameVerifyContract {
    interface View : BaseView<Presenter> {

        fun onVerifySuccess(birthday: String)

        fun onVerifyFailed()

        fun verifyCanceled()

        fun toastNetworkError()

        fun toastEnterVerifyInfo()

        fun toastVerifyNotPassed()

        fun toastIDCardNotCorrect()

        fun toastNotLoggedIn()

        fun close()
    }

    interface Presenter : BasePresenter {
        fun verify(name: String, idCardNum: String)
    }
}
