/*
 * Fetches the account's bindings for the linked-accounts screen and passes the outcome to its
 * view. Constructing it hands the view a reference to this presenter. getAccountBindList checks
 * connectivity and reads the stored token. It then runs the request on an IO thread and delivers
 * the result on the main thread, where code 0 means success.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SnsListPresenter (
        private val mView: SnsListContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : SnsListContract.Presenter {
    companion object {
        const val TAG = "SnsListPresenter"
    }

    init {
        // Runs during construction, so the view's mPresenter can be used as soon as the
        // constructor returns.
        mView.mPresenter = this
    }

    override fun start() {}

    override fun getAccountBindList() {
        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken()
            // Without a stored token no request is made and the view is told nothing, so the
            // labels keep their previous text.
            if (loginResult != null) {
                 mBSAccountRepository.getAccountBindList(loginResult.sharkId, loginResult.accessToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            // Any nonzero code is shown with the server's message; only code 0
                            // reads data.binds.
                            if (it.code != 0) {
                                // 绑定列表获取异常，显示错误信息
                                mView.showError(it.code, it.message)
                            } else {
                                // 获取绑定列表成功，显示绑定列表
                                mView.showAccountList(it.data.binds)
                            }
                        }, Consumer {throwable ->
                            throwable.printStackTrace()
                            // Any error in the stream, not only a lost connection, reaches the
                            // user as the network error toast.
                            mView.toastNetworkError()
                        })
            }
        } else {
            // 网络不可用，提示网络错误
            mView.toastNetworkError()
        }
    }
}
