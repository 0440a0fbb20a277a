/*
 * Presenter that asks the repository whether a third-party authorization code is already tied to
 * an account, then routes the view to binding, third-party login or a finished result.
 * Constructing it attaches it to the view, and start passes control to the view's
 * checkXmBindStatus. Both repository calls run on the IO scheduler and deliver their responses on
 * the Android main thread, where all view calls happen. The login path saves the returned tokens
 * in the repository before handing them to the view.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log

import com.mivarex.bsaccount.data.CheckXmBoundReq
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CheckXmBoundSharkPresenter(
    private val mView: CheckXmBoundSharkContract.View,
    private val mBSAccountRepository: BSAccountRepository
) : CheckXmBoundSharkContract.Presenter {
    companion object {
        const val TAG = "CheckXmBoundSharkPresenter"
    }

    /**
     * The view keeps the presenter reference, so assigning it at construction links the pair
     * before any view method can call back in.
     */
    init {
        mView.mPresenter = this;
    }

    override fun start() {
        mView.checkXmBindStatus()
    }

    /**
     * The Disposable returned by subscribe is not kept, which is what this annotation silences.
     */
    @SuppressLint("CheckResult")
    override fun checkIfBoundShark(platform: Int, code: String) {
        Log.i(TAG, "checkIfBoundShark -> platform: $platform")
        mBSAccountRepository.checkXmBound(CheckXmBoundReq(code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code == 0) {
                    Log.i(TAG, "checkIfBoundShark -> success")
                    // A zero code has three outcomes: not bound goes to binding with the server's
                    // unionId, nickname and avatar; bound with no local session goes to
                    // third-party login; bound while logged in reports true.
                    if (!response.data.isBind) {
                        mView.goToBindAccount(
                            response.data.unionId,
                            response.data.nickname,
                            response.data.avatar
                        )
                    } else {
                        if (!mBSAccountRepository.isLoggedIn()) {
                            mView.loginViaThird()
                        } else {
                            mView.bindSuccessBack(true)
                            Log.i(TAG, "current phone have logged in shark account")
                        }
                    }
                } else {
                    Log.i(TAG, "checkIfBoundShark -> failed: ${response.message}")
                    // Non-zero codes and thrown errors both end by reporting false to the view.
                    mView.bindSuccessBack(false)
                }
            }, {
                it.printStackTrace()
                mView.bindSuccessBack(false)
            })
    }

    @SuppressLint("CheckResult")
    override fun loginViaThird(platform: Int, code: String) {
        Log.i(TAG, "loginViaThird -> platform: $platform")
        mBSAccountRepository.loginViaThird(
            LoginViaThirdPartyReq(
                platform,
                code
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code == 0) {
                    Log.i(TAG, "loginViaThird -> success")
                    // A null result skips token storage and postLoggedIn, but control still
                    // reaches the bindSuccessBack call below.
                    response.data.result?.let { result ->
                        mBSAccountRepository.storeAccessToken(result)
                        mView.postLoggedIn(
                            result.sharkId,
                            result.accessToken,
                            result.refreshToken
                        )
                    }
                }
                Log.i(TAG, "loginViaThird -> back for server")
                mView.bindSuccessBack(true)
            }, {
                it.printStackTrace()
                mView.bindSuccessBack(true)
            })
    }

}
