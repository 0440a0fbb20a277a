/*
 * Loads and edits the signed-in user's profile for the information screen. Each network method
 * first checks connectivity and reads the stored login result from the repository, then calls the
 * repository with its sharkId and access token. The work runs on the io scheduler and the result
 * is delivered on the main thread, where the response code picks the view callback: 0 is success,
 * 3001 means an expired token, and other codes report an error. A successful edit writes the
 * returned profile back into the login result and stores it again before the view is told.
 * nameHint keeps the latest nickname so the name dialog can prefill it.
 */
package com.mivarex.bsaccount.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.data.CheckNameReq
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

class InformationPresenter(private val mView: InformationContract.View,
                           private val mBSAccountRepository: BSAccountRepository
) : InformationContract.Presenter {
    /**
     * Tag for every Log call in this presenter.
     */
    private val TAG = "InformationPresenter"

    /**
     * Nickname from the latest successful getProfile or updateName, handed to showNameView to
     * prefill the dialog.
     */
    private var nameHint = ""

    init {
        // Registers this presenter with the view as soon as it is built, so view events reach it
        // before any other method runs.
        mView.mPresenter = this
    }

    override fun start() {
        TODO("not implemented")
    }

    /**** get profile ****/
    @SuppressLint("CheckResult")
    override fun getProfile() {
        Log.i(TAG, "getProfile")

        // When offline, the repository is never touched and the network error page is shown
        // instead.
        if (NetworkUtils.isConnected()) {
            // Without a stored login result the method returns before any request or view call.
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val sharkId = loginResult.sharkId
            val accessToken = loginResult.accessToken
            mBSAccountRepository.getSharkProfile(InformationReq(sharkId), sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The error animation is stopped first, whatever code comes back, and it
                        // is stopped again in the failure branch.
                        mView.stopErrorAnim()

                        when (it.code) {
                            0 -> {
                                mView.updateUserInfo(it.data)
                                // Caches the fetched nickname so a later showNameView prefills it.
                                nameHint = it.data.nickName
                                mView.hideErrorPage()
                                Log.i(TAG, "getProfile success")
                            }

                            // Code 3001 is handled as an expired token, so the user gets the
                            // expiry toast rather than the load error page.
                            3001 -> {
                                mView.showError("getProfile", it.code, it.message)
                                mView.toastTokenExpired()
                            }

                            else -> {
                                mView.showError("getProfile", it.code, it.message)
                                mView.showDataLoadErrorPage()
                            }
                        }
                    },
                    {
                        it.printStackTrace()
                        mView.stopErrorAnim()
                        // The repository can also signal an expired token as
                        // AccessTokenInvalidException, which is treated like code 3001; any other
                        // throwable shows the load error page.
                        when (it) {
                            is AccessTokenInvalidException -> mView.toastTokenExpired()
                            else -> mView.showDataLoadErrorPage()
                        }
                    })
        } else { // 无网
            mView.stopErrorAnim()
            mView.showNetworkErrorPage()
        }
    }

    /**** update profile ****/

    override fun showNameView(activity: Activity?, key: String) {
        // Passes the cached nickname so the dialog opens with the current name.
        mView.showNameDialog(activity, key, nameHint)
    }

    /**
     * Validates a candidate name locally with no network call; key is not used here.
     */
    override fun checkName(key: String, info: String) {
        Log.i(TAG, "checkName: $info")

        when {
            // Length is counted after trimming, so "  a " has length 1 and is rejected as too
            // short.
            info.trim().length < 2 -> {
                mView.showCheckNameTooShort()
            }

            // A trimmed length from 2 to 10 inclusive passes; 11 characters is too long.
            info.trim().length > 10 -> {
                mView.showCheckNameTooLong()
            }

            else -> {
                // A true result from CommonUtil.checkNameCharacter shows the expression warning,
                // and false accepts the name.
                if (CommonUtil.checkNameCharacter(info)) {
                    mView.showCheckNameExpression()
                } else {
                    mView.showCheckNameOk()
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun updateGender(key: String, info: Int) {
        Log.i(TAG, "updateGender")

        // Same request pattern as getProfile, but errors become toasts rather than error pages.
        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val accessToken  = loginResult.accessToken
            val sharkId  = loginResult.sharkId

            // Only the second field of ModifyProfileReq is set, so this request carries just the
            // gender value.
            mBSAccountRepository.updateProfile(ModifyProfileReq(null, info, null, null),
                    sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it.code) {
                            0 -> {
                                Log.i(TAG, "updateGender success")
                                // The returned profile replaces the one in the login result, and
                                // storing it again keeps the cached login in step with the server.
                                loginResult.profile = it.data
                                mBSAccountRepository.storeAccessToken(loginResult)
                                // The view gets the gender from the server response, not the value
                                // that was sent.
                                mView.updateGenderResult(key, it.data.gender)
                                mView.sendUserInfoChangedBroadcast()
                                // Every successful profile edit in this class ends with the
                                // broadcast and markProfileCompleted in this order.
                                mView.markProfileCompleted()
                            }

                            3001 -> {
                                mView.showError(key, it.code, it.message)
                                mView.toastTokenExpired()
                            }

                            else -> {
                                mView.showError(key, it.code, it.message)
                            }
                        }
                    }, {
                        // A transport failure tells the user, as the offline case does.
                        it.printStackTrace()
                        mView.toastNetworkError()
                    })
        } else { // 无网
            Log.w(TAG, "updateGender network error")
            mView.toastNetworkError()
        }
    }

    @SuppressLint("CheckResult")
    override fun updateBirthday(key: String, info: Long) {
        Log.i(TAG, "updateBirthday")

        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val accessToken  = loginResult.accessToken
            val sharkId  = loginResult.sharkId

            // Only the third field is set, carrying the birthday as a Long.
            mBSAccountRepository.updateProfile(ModifyProfileReq(null, null, info, null),
                    sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it.code) {
                            0 -> {
                                Log.i(TAG, "updateBirthday success")
                                loginResult.profile = it.data
                                mBSAccountRepository.storeAccessToken(loginResult)
                                // The view takes the birthday as a string, so the Long from the
                                // response is converted with toString.
                                mView.updateBirthdayResult(key, it.data.birthday.toString())
                                mView.sendUserInfoChangedBroadcast()
                                mView.markProfileCompleted()
                            }

                            3001 -> {
                                mView.showError(key, it.code, it.message)
                                mView.toastTokenExpired()
                            }

                            else -> {
                                mView.showError(key, it.code, it.message)
                            }
                        }
                    }, {
                        it.printStackTrace()
                        // A transport failure is reported the same way as being offline.
                        mView.toastNetworkError()
                    })
        } else { // 无网
            Log.w(TAG, "updateBirthday network error")
            mView.toastNetworkError()
        }
    }

    /**
     * Asks the server to check the name first and only calls updateName when the check returns
     * code 0.
     */
    @SuppressLint("CheckResult")
    override fun checkAndUpdateName(key: String, info: String) {
        Log.i(TAG, "checkAndUpdateName: $info")

        if (NetworkUtils.isConnected()) {
            // The login result is read here and read again by updateName, which also repeats the
            // connectivity check.
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val accessToken  = loginResult.accessToken
            val sharkId  = loginResult.sharkId
            mBSAccountRepository.checkName(CheckNameReq(info), sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when(it.code) {
                            0 -> {
                                // Chains into the real update; the check and the update are two
                                // separate requests.
                                updateName(key, info)
                            }
                            else -> {
                                // Any non-zero check code is passed to the view unchanged, to pick
                                // its own message.
                                mView.toastCheckNameError(it.code)
                            }
                        }
                    }, {
                        it.printStackTrace()
                        // Failures in the check use a check-specific network toast, not
                        // toastNetworkError.
                        mView.toastCheckNameNetworkError()
                    })
        } else {
            Log.w(TAG, "checkAndUpdateName network error")
            mView.toastCheckNameNetworkError()
        }
    }

    @SuppressLint("CheckResult")
    override fun updateName(key: String, info: String) {
        Log.i(TAG, "updateName")

        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val accessToken  = loginResult.accessToken
            val sharkId  = loginResult.sharkId

            // Only the first field is set, carrying the new nickname.
            mBSAccountRepository.updateProfile(ModifyProfileReq(info, null, null, null),
                    sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it.code) {
                            0 -> {
                                Log.i(TAG, "updateName success")
                                loginResult.profile = it.data
                                mBSAccountRepository.storeAccessToken(loginResult)
                                mView.updateNameResult(it.data.nickname)
                                // Refreshes the cached hint so the next name dialog shows the new
                                // nickname.
                                nameHint = it.data.nickname
                                mView.sendUserInfoChangedBroadcast()
                                mView.markProfileCompleted()
                            }

                            3001 -> {
                                mView.showError(key, it.code, it.message)
                                mView.toastTokenExpired()
                            }

                            // Code 4002 is answered with the forbidden-words toast alone, with no
                            // showError call.
                            4002 -> {
                                mView.toastNameContainForbiddenWords()
                            }

                            else -> {
                                mView.showError(key, it.code, it.message)
                            }
                        }
                    }, {
                        it.printStackTrace()
                        mView.toastNetworkError()
                    })
        } else { // 无网
            Log.w(TAG, "updateName network error")
            mView.toastNetworkError()
        }
    }

    @SuppressLint("CheckResult")
    override fun updateAvatar(key: String, file: File) {
        Log.i(TAG, "updateAvatar")

        if (NetworkUtils.isConnected()) {
            val loginResult = mBSAccountRepository.getAccessToken() ?: return
            val accessToken  = loginResult.accessToken
            val sharkId  = loginResult.sharkId

            // The avatar is sent as a file rather than through ModifyProfileReq.
            mBSAccountRepository.updateAvatar(file, sharkId, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it.code) {
                            0 -> {
                                Log.i(TAG, "updateAvatar success")
                                loginResult.profile = it.data
                                mBSAccountRepository.storeAccessToken(loginResult)
                                mView.updateAvatarResult(it.data.avatar)
                                mView.sendUserInfoChangedBroadcast()
                                mView.markProfileCompleted()
                            }

                            3001 -> {
                                mView.showError(key, it.code, it.message)
                                mView.toastTokenExpired()
                            }

                            // Code 4001 is shown to the user as an unsupported image format.
                            4001 -> {
                                mView.toastImgFormatUnSupported()
                            }

                            else -> {
                                mView.showError(key, it.code, it.message)
                            }
                        }
                    }, {
                        it.printStackTrace()
                    })
        } else { // 无网
            // Offline avatar requests get the same network toast as the other edits.
            Log.w(TAG, "updateAvatar network error")
            mView.toastNetworkError()
        }
    }
}
