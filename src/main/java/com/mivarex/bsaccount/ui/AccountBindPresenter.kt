/*
 * Binds a third-party account and reloads the binding list through the account repository,
 * reporting each outcome to the view. Each request first reads the stored login result and does
 * nothing when it is null. Requests run on the IO scheduler and results are handled on the Android
 * main thread, so view calls from the subscribers happen there. A successful bind chains straight
 * into getAccountBindList, whose success shows the list and then closes the view.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 类描述：账号绑定Presenter
 */
class AccountBindPresenter(
    private val mView: AccountBindContract.View,
    private val mBSAccountRepository: BSAccountRepository
) : AccountBindContract.Presenter {

    init {
        // Registers itself on the view at construction, so the view can call back without separate
        // wiring.
        mView.mPresenter = this
    }

    override fun start() {
    }

    companion object {
        const val TAG = "AccountBindPresenter"
    }

    //绑定第三方账号，拿到第三方 authCode 和 accessToken 进行绑定
    @SuppressLint("CheckResult")
    override fun bindThird(platform: Int, authCode: String, accessToken: String?) {
        Log.d(TAG, "bindThird -> platform: $platform")

        // Connectivity is checked first; when offline no request is made, the loading page is
        // hidden and the network toast is shown.
        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken()
            loginResult?.let {
                mBSAccountRepository.bindThird(
                    LoginViaThirdPartyReq(
                        platform,
                        authCode,
                        accessToken
                    ), it.sharkId, it.accessToken
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ serverResponse ->
                        if (serverResponse.code != 0) {
                            //根据服务端给的错误码弹出对应的提示
                            Log.i(TAG, "bindThird error: ${serverResponse.message}")
                            // A nonzero code is a server-side rejection and is shown with the
                            // server's own code and message; only thrown errors reach the error
                            // callback below.
                            mView.showError(serverResponse.code, serverResponse.message)
                            mView.hideDataLoadingPage()
                        } else {
                            Log.i(TAG, "bindThird success")
                            mView.toastBindSuccess()
                            mView.sendBindMsg()
                            mView.postBind()
                            // Reloads the bindings after success; this path does not hide the
                            // loading page itself, leaving that to the list request's outcome.
                            getAccountBindList()
                        }
                    }, {
                        it.printStackTrace()
                        mView.hideDataLoadingPage()
                        mView.toastNetworkError()
                        Log.i(TAG, "bindThird error: ${it.message}")
                    })
            }
        } else {
            mView.hideDataLoadingPage()
            mView.toastNetworkError()
            Log.i(TAG, "bindThird error -> network error")
        }
    }

    @SuppressLint("CheckResult")
    override fun getAccountBindList() {
        val loginResult = mBSAccountRepository.getAccessToken()
        // Without a stored login result nothing is requested and the view gets no callback.
        loginResult?.let {
            mBSAccountRepository.getAccountBindList(it.sharkId, it.accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ serverResponse ->
                    if (serverResponse.code != 0) {
                        mView.showError(serverResponse.code, serverResponse.message)
                        mView.hideDataLoadingPage()
                    } else {
                        mView.showAccountBindPage(serverResponse.data.binds)
                        mView.close()
                    }
                }, {
                    it.printStackTrace()
                    mView.hideDataLoadingPage()
                    mView.toastNetworkError()
                })
        }
    }
}
