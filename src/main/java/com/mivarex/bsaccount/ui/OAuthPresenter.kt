/*
 * Presenter for the authorization screen. `start` shows the stored phone number and avatar. `auth`
 * sends the stored login result with the client's request and reports the returned code and state
 * to the view. `cancel` reports error -1. Each path that finishes closes the screen, except an
 * invalid token, which sends the user to account verification. It registers itself with the view
 * when constructed, and every view call after a request runs on the main thread.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log

import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OAuthPresenter(private val mView: OAuthContract.View,
                     private val mBSAccountRepository: BSAccountRepository) : OAuthContract.Presenter {
    private val TAG = OAuthPresenter::class.java.simpleName

    init {
        // Done during construction, so the view can call its presenter from the moment the
        // presenter exists.
        mView.mPresenter = this
    }

    @SuppressLint("CheckResult")
    override fun auth(clientId: String, redirectUri: String, state: String?, scope: String?) {
        Log.i(TAG, "auth")
        // This stored login result supplies the credentials for the request and the sharkId
        // reported back on success.
        val loginResult = mBSAccountRepository.getAccessToken()
        if(loginResult != null) {
            // The request runs on the io scheduler, and both callbacks arrive on the main thread,
            // where the view may be touched.
            mBSAccountRepository.reqAuthToken(AuthTokenReq(clientId, redirectUri, state, scope), loginResult)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        // A screen already closed (cancelled) has given its answer.
                        if (!mView.isActive) return@subscribe
                        // Code 0 is success: the view receives the sharkId together with the code
                        // and state from the response's data.
                        if (response.code == 0) {
                            mView.sendOkMsg(loginResult.sharkId, response.data.code, response.data.state)
                            mView.close()
                        } else {
                            Log.w(TAG, "should not be here, code: ${response.code}, message: ${response.message}")
                            mView.sendErrMsg(-4)
                            mView.close()
                        }
                    }, { t ->
                        t.printStackTrace()
                        if (!mView.isActive) return@subscribe
                        // An invalid token does not close the screen; the view is told the token
                        // expired and starts account verification instead.
                        if(t is AccessTokenInvalidException) {
                            Log.e(TAG, "token expired")
                            mView.onTokenExpired()
                            mView.startAccountVerify()
                        } else {
                            Log.e(TAG, "auth network error")
                            mView.sendErrMsg(-4)
                            mView.close()
                        }
                    })
        } else {
            Log.w(TAG, "auth but no valid token, should NOT be here")
            // With no stored token the screen closes without sending any message.
            mView.close()
        }
    }

    override fun cancel() {
        Log.i(TAG, "cancel")
        mView.sendErrMsg(-1)
        mView.close()
    }

    override fun start() {
        Log.i(TAG, "start")
        val accessToken = mBSAccountRepository.getAccessToken()
        // A missing token or profile falls back to an empty string for both values.
        val photoUrl = accessToken?.profile?.avatar ?: ""
        val phoneNumber = accessToken?.profile?.phoneNum ?: ""
        mView.showUserInfo(phoneNumber)
        mView.showAvatar(photoUrl)
    }
}
