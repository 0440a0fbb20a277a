/*
 * Runs the real-name check for the view. It first requires a network connection, then a stored
 * access token, and only then sends the name and ID number to the repository with the account's
 * sharkId and token. The request runs on the IO scheduler and its outcome comes back on the main
 * thread. A response code of 0 leads to onVerifySuccess with the birthday, and any other code
 * marks the fields as failed. Each failed precondition or request error ends in a toast.
 */
package com.mivarex.bsaccount.ui

import android.util.Log

import com.mivarex.bsaccount.data.RealNameReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RealNameVerifyPresenter(
        private val mView: RealNameVerifyContract.View,
        private val mBSAccountRepository: BSAccountRepository
)
    : RealNameVerifyContract.Presenter {

    companion object {
        private const val TAG = "RealNameVerifyPresenter"
    }

    init {
        // Registers itself with the view while being constructed, which is how the activity's
        // lateinit mPresenter gets set.
        mView.mPresenter = this
    }

    override fun verify(name: String, idCardNum: String) {
        Log.i(TAG, "verify")

        if (NetworkUtils.isConnected()) {
            mBSAccountRepository.getAccessToken()?.let { accessToken ->
                val sharkId = accessToken.sharkId
                val token = accessToken.accessToken
                // The not-logged-in path below is reached when no access token is stored.
                mBSAccountRepository
                                .realNameVerify(RealNameReq(name, idCardNum), sharkId, token)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        { response ->
                                            if (response.code != 0) {
                                                mView.onVerifyFailed()
                                                mView.toastVerifyNotPassed()
                                                Log.i(TAG, "verify failed")
                                            } else {
                                                mView.onVerifySuccess(response.data.birthday)
                                                Log.i(TAG, "verify success")
                                            }
                                        },
                                        { throwable ->
                                            throwable.printStackTrace()
                                            // Any thrown error, not only a dropped connection, is
                                            // shown as the network toast.
                                            mView.toastNetworkError()
                                            Log.i(TAG, "verify failed for exception")
                                        }
                                )
                // Leaves verify right after subscribing so the not-logged-in toast below is
                // skipped; the outcome arrives later in the subscriber callbacks.
                return@verify
            }

            mView.toastNotLoggedIn()
            Log.i(TAG, "not logged in")
        } else {
            mView.toastNetworkError()
            Log.i(TAG, "network not connected")
        }
    }

    override fun start() {
    }
}
