package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView

interface XiaomiBoundDetailContract {
    interface Presenter : BasePresenter {
        /**
         * Removes the binding of that third-party account from the logged-in account.
         */
        fun unbindThird(unionId: String, platform: Int)
    }

    interface View : BaseView<Presenter> {
        fun toastNetworkError()

        fun toastMsg(msg: String)

        fun unbindSuccess()

        fun toastUnbindFailed()
    }
}
