/*
 * Requests an authorization code for a client using the stored login result and reports the
 * outcome to the view. The request runs on the IO scheduler and results are handled on the main
 * thread. Any nonzero server code, or an error other than AccessTokenInvalidException, is reported
 * as error -4 and closes the view. An AccessTokenInvalidException sends the user back to login
 * instead.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log
import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * 类描述：自动登录Presenter
 */
class AutoLoginPresenter(
    private val mView: AutoLoginContract.View,
    private val mBSAccountRepository: BSAccountRepository
) : AutoLoginContract.Presenter {

    init {
        mView.mPresenter = this
    }

    private val TAG = "AutoLoginPresenter"

    override fun start() {
        TODO("not implemented")
    }

    /**
     * 是否已登录
     */
    override fun isLoggedIn(): Boolean {
        return mBSAccountRepository.isLoggedIn()
    }

    /**
     * 请求授权码
     * @param clientId 客户端的id,用于区分申请方
     * @param redirectUri 重定向的地址
     * @param state 透传的状态信息
     * @param scope 授权范围
     */
    @SuppressLint("CheckResult")
    override fun auth(clientId: String, redirectUri: String, state: String?, scope: String?) {
        val loginResult = mBSAccountRepository.getAccessToken()
        loginResult?.let {
            mBSAccountRepository.reqAuthToken(
                AuthTokenReq(clientId, redirectUri, state, scope),
                it
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ serverResponse ->
                    if (serverResponse.code != 0) {
                        //不应该产生这种错误
                        Log.w(
                            TAG, "should not be here, code: " + serverResponse.code + ", message: " +
                                    serverResponse.message
                        )
                        mView.sendErrMsg(-4)
                        mView.close()
                    } else {
                        Log.i(TAG, "sendOKMsg")
                        // On success the server's code and state are forwarded, with the code
                        // going into the view's token parameter.
                        mView.sendOkMsg(serverResponse.data.code, serverResponse.data.state)
                        mView.close()
                    }
                }, Consumer {
                    it.printStackTrace()
                    // The token-expired branch does not close the view, leaving it open for the
                    // login that startAccountVerify begins.
                    when (it) {
                        is AccessTokenInvalidException -> {
                            //token过期后的回调
                            mView.onTokenExpired()
                            //启动登录
                            mView.startAccountVerify()
                        }
                        else -> {
                            mView.sendErrMsg(-4)
                            mView.close()
                        }
                    }
                })

        } ?: kotlin.run {
            // When no login result is stored, no request is sent and no result message is
            // delivered; the view is only closed.
            Log.w(TAG, "should not be here")
            mView.close()
        }
    }
}
