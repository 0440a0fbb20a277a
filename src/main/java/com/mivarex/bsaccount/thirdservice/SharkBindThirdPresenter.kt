/*
 * Binds a third-party account to the signed-in user: bindThird reads the stored access token,
 * sends the platform and auth code to the repository on an IO thread, and reports to the view on
 * the main thread. The view drives the flow: building the presenter installs it as the view's
 * mPresenter, start() asks the view to begin, and the view later calls bindThird with the code it
 * obtained. Every path, success or failure, ends with close().
 */
package com.mivarex.bsaccount.thirdservice

import android.util.Log

import com.mivarex.bsaccount.data.BindThirdResp
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SharkBindThirdPresenter(
    private val mView: SharkBindThirdcontract.View,
    private val mBSAccountRepository: BSAccountRepository
) : SharkBindThirdcontract.Presenter {

    companion object {
        const val TAG = "SharkBindThirdPresenter"
    }

    init {
        // Registers this presenter on the view so the view can call start() and bindThird()
        // through mPresenter.
        mView.mPresenter = this
    }

    override fun start() {
        mView.startBindThird()
    }


    override fun bindThird(platform: Int, authCode: String) {
        Log.i(TAG, "bindThird -> platform: $platform")
        val accessToken = mBSAccountRepository.getAccessToken()
        // Without a stored token there is no sharkId to bind to, so the view gets the failure
        // broadcast and stops with no network call.
        if(accessToken == null){
            Log.i(TAG, "bindThird failed: accessToken is null")
            mView.onBindError()
            mView.close()
            return
        }

        mBSAccountRepository.bindThird(
            LoginViaThirdPartyReq(
                platform, authCode
            ), accessToken.sharkId, accessToken.accessToken
        )
            .subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(Consumer<ServerResponse<BindThirdResp>> {
                // Code 0 sends both success broadcasts and a toast, 4011 gets its own toast, and
                // any other code shows the server's message.
                when (it.code) {
                    0 -> {
                        Log.i(TAG, "bindThird success")
                        mView.sendBindMsg()
                        mView.onBindSuccess()
                        mView.toastBindSuccess()
                    }
                    // third-party account is already bound
                    4011 -> {
                        Log.i(TAG, "bindThird failed: ${it.code}, ${it.message}")
                        mView.onBindError()
                        mView.toastAlreadyBound(platform, it.message)
                    }
                    else -> {
                        Log.i(TAG, "bindThird failed: ${it.code}, ${it.message}")
                        mView.onBindError()
                        mView.toastMsg(it.message)
                    }
                }
                mView.close()
            }, {
                it.printStackTrace()
                Log.i(TAG, "bindThird failed: ${it.message}")
                mView.onBindError()
                mView.close()
            })
    }
}
