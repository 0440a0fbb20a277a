/*
 * Unbinds a third-party account. unbindThird checks connectivity and the stored login, sends the
 * request on an IO thread, and reports to the view on the main thread.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.data.UnbindThirdReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class XiaomiBoundDetailPresenter(
        private val mView: XiaomiBoundDetailContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : XiaomiBoundDetailContract.Presenter {

    init {
        // The view gets this presenter at construction, so it can call unbindThird.
        mView.mPresenter = this
    }

    override fun start() {}

    override fun unbindThird(unionId: String, platform: Int) {
        if (!NetworkUtils.isConnected()) {
            mView.toastNetworkError()
            return
        }
        val loginResult = mBSAccountRepository.getAccessToken()
        // Without a stored login there is no sharkId or access token to send, so no request is
        // made.
        if (loginResult == null) {
            mView.toastUnbindFailed()
            return
        }
        mBSAccountRepository.unbindThird(UnbindThirdReq(unionId, platform), loginResult.sharkId, loginResult.accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it.code == 0) {
                        mView.unbindSuccess()
                    } else {
                        mView.toastMsg(it.message)
                    }
                }, Consumer {
                    // A thrown error shows the network toast rather than a server message.
                    it.printStackTrace()
                    mView.toastNetworkError()
                })
    }
}
