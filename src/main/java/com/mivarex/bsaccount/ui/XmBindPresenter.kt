/*
 * Either binds to the account already signed in here or sends the user to sign in first. startBind
 * asks the view to confirm, showing the stored profile's phone number and avatar. bindXiaomi posts
 * the union ID and nickname with the stored token on an IO thread and reports the outcome on the
 * main thread.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.util.Log

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.BindXmWhenBothLoggedInReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.StringUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Binds the Xiaomi account to the signed-in account, or sends the user to sign in with another.
 */
class XmBindPresenter(
    private val mView: XmBindContract.View,
    private val mBSAccountRepository: BSAccountRepository
) : XmBindContract.Presenter {
    companion object {
        const val TAG = "XmBindPresenter"
    }

    init {
        mView.mPresenter = this
    }

    override fun start() {
    }

    override fun startBind() {
        val profile = mBSAccountRepository.getAccessToken()?.profile
        // Both a logged-in state and a cached profile are needed, because the dialog shows its
        // phone number and avatar. Otherwise the sign-in path is taken.
        if (mBSAccountRepository.isLoggedIn() && profile != null) {
            mView.showBindDialog(profile.phoneNum, profile.avatar)
        } else {
            mView.goToBindShark()
        }
    }

    @SuppressLint("CheckResult")
    override fun bindXiaomi(unionID: String?, nickName: String?) {
        val token = mBSAccountRepository.getAccessToken()
        if (unionID == null || token == null) {
            mView.toastAccountInfoError()
            return
        }
        // A null nickname is sent as an empty string. A null union ID or a missing token has
        // already returned above.
        mBSAccountRepository.bindXmWhenBothLoggedIn(BindXmWhenBothLoggedInReq(unionID, nickName ?: ""), token.sharkId, token.accessToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Log.i(TAG, "bindXiaomi -> ${response.code}")
                if (response.code == 0) {
                    mView.toastBindSuccess()
                    mView.bindSuccessBack()
                } else {
                    mView.toastBindFailed(response.message)
                }
            }, {
                it.printStackTrace()
                mView.toastBindFailed(StringUtils.getString(R.string.network_error))
            })
    }
}
