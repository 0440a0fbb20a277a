/*
 * Loads the current user's profile and hands it to the view. getProfile first checks connectivity,
 * then reads the stored token record, requests the profile on an io thread and handles the reply
 * on the main thread. On success it rebuilds the stored login record with the fresh profile before
 * updating the view. Other reply codes and thrown errors each lead to a specific error page or
 * toast.
 */
package com.mivarex.bsaccount.ui

import android.util.Log

import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.UserProfile
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserInformationPresenter(
    private val mView: UserInformationContract.View,
    private val mBSAccountRepository: BSAccountRepository
) : UserInformationContract.Presenter {
    companion object {
        const val TAG = "UserInformationPresenter"
    }

    /**
     * Runs at construction, so the view's mPresenter is set before the view can call getProfile.
     */
    init {
        mView.mPresenter = this
    }

    override fun start() {
    }

    override fun getProfile() {
        Log.i(TAG, "getProfile")
        if (NetworkUtils.isConnected()) {
            // If no token record is stored, the run block is skipped: no request is sent and the
            // view gets no callback at all, not even stopErrorAnim.
            mBSAccountRepository.getAccessToken()?.run {
                // Inside run, sharkId, accessToken, refreshToken and expires are read from the
                // stored token record.
                mBSAccountRepository.getSharkProfile(InformationReq(sharkId), sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Called before the code is checked, so the animation stops whatever the
                        // reply says.
                        mView.stopErrorAnim()
                        when (it.code) {
                            0 -> {
                                val userProfile  =
                                    UserProfile(
                                        it.data.uid,
                                        it.data.sharkID,
                                        it.data.phoneNum,
                                        it.data.countryCode,
                                        it.data.nickName,
                                        it.data.avatar,
                                        it.data.birthday,
                                        it.data.gender,
                                        it.data.address
                                    )
                                // Keeps the existing tokens and expiry and only replaces the
                                // profile; it is stored before the view is updated.
                                val loginResult = LoginResult(
                                    sharkId,
                                    accessToken,
                                    refreshToken,
                                    expires,
                                    false,
                                    userProfile
                                )
                                mBSAccountRepository.storeAccessToken(loginResult)
                                mView.updateUserInfo(it.data)
                                mView.hideErrorPage()
                                Log.i(TAG, "getProfile success")
                            }
                            // Code 3001 shows a token-expired toast instead of the data-load error
                            // page.
                            3001->{
                                mView.showError("getProfile", it.code, it.message)
                                mView.toastTokenExpired()
                            }
                            else -> {
                                mView.showError("getProfile", it.code, it.message)
                                mView.showDataLoadErrorPage()
                            }
                        }
                    }, {
                        it.printStackTrace()
                        mView.stopErrorAnim()
                        // An AccessTokenInvalidException gets the token-expired toast, and any
                        // other throwable gets the data-load error page.
                        if (it is AccessTokenInvalidException)
                            mView.toastTokenExpired()
                        else
                            mView.showDataLoadErrorPage()
                    })
            }
        } else {
            // When offline, no request is made and the network error page is shown.
            mView.stopErrorAnim()
            mView.showNetworkErrorPage()
        }
    }
}
