/*
 * Drives profile setup. A name is checked locally, then by the server; a birthday is checked
 * locally. Each accepted value, and each gender change, is saved at once by its own updateProfile
 * request. Flags record which checks passed and which saves succeeded. `submitInfo` reads them: if
 * all three saves succeeded it closes; otherwise it requires a checked name and birthday and sends
 * the whole profile. Every request runs on the io scheduler and reports on the main thread, so the
 * flags are only written there. Avatar upload and image-folder cleanup stand apart from this flow.
 */
package com.mivarex.bsaccount.ui

import android.util.Log

import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.data.CheckNameReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ProfileInitPresenter(internal val mView: ProfileInitContract.View,
                           private val mBSAccountRepository: BSAccountRepository) : ProfileInitContract.Presenter {
    internal val TAG = ProfileInitPresenter::class.java.simpleName
    /**
     * Each isUpdate flag holds the outcome of its own field's latest save and is false while that
     * save is pending.
     */
    private var isUpdateNameOk: Boolean = false
    private var isUpdateGenderOk: Boolean = false
    private var isUpdateBirthdayOk: Boolean = false
    /**
     * Set once a birthday of today or earlier is accepted; a later rejected date does not clear
     * it.
     */
    private var isCheckBirthday: Boolean = false
    /**
     * Set true only by a passed server check. Each new check clears it first, so a later local
     * length or character rejection leaves no earlier accepted name counted as checked.
     */
    internal var isCheckNameOk: Boolean = false

    init {
        mView.mPresenter = this
    }

    override fun submitInfo(name: String, gender: Int, birthday: Long,loginResult: LoginResult?) {
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "submitInfo")
            // When all three separate saves have succeeded, the screen closes with true, and the
            // arguments passed here are not sent.
            if (isUpdateNameOk && isUpdateBirthdayOk && isUpdateGenderOk) {
                mView.close(true)
            } else {
                // Name is required before birthday; gender has no check of its own.
                if (!isCheckNameOk) {
                    mView.toastCheckNameNull()
                } else if (!isCheckBirthday) {
                    mView.toastCheckBirthdayNull()
                } else {
                    // With a null login result nothing is sent and the view gets no message.
                    if(loginResult != null) {
                        val accessToken = loginResult.accessToken
                        val sharkId = loginResult.sharkId
                        mBSAccountRepository.updateProfile(ModifyProfileReq(name, gender, birthday,null),sharkId, accessToken)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ response ->
                                    if (response.code != 0) {
                                        Log.i(TAG, "error_code = " + response.code)
                                        // The view shows its own submit failure only when
                                        // RemoteDataHandler.toastCommonErrorMsg returns false for
                                        // the code.
                                        if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                            mView.ToastSubmitFail()
                                        }
                                    } else {
                                        mView.showSubmitBtnSuccess()
                                        mView.close(false)
                                    }
                                }, {
                                    Log.e(TAG, "submitInfo error")
                                    it.printStackTrace()
                                    mView.toastNetworkError()
                                })
                    }
                }
            }
        } else {
            Log.i(TAG, "submitInfo network error")
            mView.toastNetworkError()
        }
    }

    override fun submitAvatar(file: File, loginResult: LoginResult?) {
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "submitAvatar")
            if(loginResult != null) {
                val accessToken = loginResult.accessToken
                val sharkId = loginResult.sharkId
                // Uploads the file with the login result's sharkId and access token.
                mBSAccountRepository.updateAvatar(file, sharkId, accessToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.code != 0) {
                                Log.i(TAG, "submitAvatar_code = " + response.code)
                                if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) {
                                    mView.showSubmitAvatarFail(response.code, response.message)
                                }
                            } else {
                                // On success the avatar value returned by the server is handed to
                                // the view.
                                mView.showSubmitAvatarSuccess(response.data.avatar)
                                mView.markProfileCompleted()
                            }
                        }, {
                            // A failed request is only logged; the view gets no message.
                            Log.e(TAG, "submitAvatar error")
                            it.printStackTrace()
                        })
            }
        } else {
            Log.i(TAG, "submitAvatar network error")
            mView.toastNetworkError()
        }
    }


    override fun checkName(name: String, loginResult: LoginResult?) {
        // When offline, isCheckNameOk keeps its previous value, because it is cleared only inside
        // this branch.
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "checkName")
            isCheckNameOk = false
            // Lengths are measured on the trimmed name, so "  a  " counts as 1 and is too short,
            // and 11 characters is too long; the untrimmed name is what gets checked and sent.
            if (name.trim().length < 2) {
                mView.showCheckNameTooShort()
                return
            } else if (name.trim().length > 10) {
                mView.showCheckNameTooLong()
                return
            } else if (CommonUtil.checkNameCharacter(name)) {
                mView.showCheckNameExpression()
                return
            } else {
                // With a null login result no server check runs, and the flag stays false.
                if(loginResult != null){
                    val accessToken = loginResult.accessToken
                    val sharkId = loginResult.sharkId
                    mBSAccountRepository.checkName(CheckNameReq(name), sharkId, accessToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                if (response.code != 0) {
                                    Log.i(TAG, "checkName_code = " + response.code)
                                    isCheckNameOk = false
                                    mView.showCheckNameError(response.code)
                                } else {
                                    mView.showCheckNameOk()
                                    isCheckNameOk = true
                                    // A name the server accepts is saved straight away, which sets
                                    // isUpdateNameOk on success.
                                    updateName(loginResult, name)
                                }
                            }, {
                                Log.i(TAG, "checkName error")
                                it.printStackTrace()
                                mView.showCheckNameNetworkError()
                            })

                }
            }
        } else {
            Log.i(TAG, "checkName network error")
            mView.showCheckNameNetworkError()
        }
    }

    override fun checkBirthday(time: Date, loginResult: LoginResult?) {
        Log.i(TAG, "checkBirthday")
        // Formatting both dates as yyyy-MM-dd and parsing them back drops the time of day, so diff
        // is between two local midnights.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val currenttime = sdf.format(Date())// 当前日期
        val mBirthdayString = sdf.format(time)
        val birthday = sdf.parse(mBirthdayString)
        val today = sdf.parse(currenttime)
        val diff = today.time - birthday.time
        // Integer division truncates. A birthday earlier today gives 0 and is accepted; any later
        // calendar day gives a negative count and is rejected.
        val days = diff / (1000 * 60 * 60 * 24)
        Log.i(TAG, "days = $days")
        if (days >= 0) {
            // birthday.time is the chosen day at local midnight, not the original time passed in.
            mView.showCheckBirthdaySuccess(birthday.time, mBirthdayString)
            updateBirthday(birthday.time, loginResult)
            // Set even if the save that follows fails or the device is offline, since
            // updateBirthday only changes isUpdateBirthdayOk.
            isCheckBirthday = true
        } else {
            mView.showCheckBirthdayFail()
        }
    }

    override fun clearImg(path: String) {
        // A path that is missing or not a directory is left untouched.
        deleteDirWithFile(File(path))
    }

    private fun deleteDirWithFile(dir: File?) {
        if (dir == null || !dir.exists() || !dir.isDirectory)
            return
        // Deletes files first and recurses into subdirectories, so each directory is empty by the
        // time it is deleted.
        for (file in dir.listFiles()) {
            if (file.isFile)
                file.delete()
            else if (file.isDirectory)
                deleteDirWithFile(file)
        }
        dir.delete()
    }

    override fun start() {

    }

    override fun skip() {
        // Closes with true without saving anything.
        mView.close(true)
    }

    override fun updateGender(gender: Int, loginResult: LoginResult?) {
        // Cleared before the request, so while it is pending, after it fails or when offline,
        // submitInfo cannot take the already-saved shortcut.
        isUpdateGenderOk = false
        if (NetworkUtils.isConnected()) {
            if(loginResult != null){
                val accessToken = loginResult.accessToken
                val sharkId = loginResult.sharkId
                mBSAccountRepository.updateProfile(ModifyProfileReq(null, gender, null,null),sharkId, accessToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({response ->
                            isUpdateGenderOk = if (response.code != 0) {
                                Log.e(TAG, "gender_error = " + response.code)
                                false
                            } else {
                                // A successful gender save marks the profile as completed.
                                mView.markProfileCompleted()
                                true
                            }
                        }, {
                            it.printStackTrace()
                        })
            }
        } else {
            mView.toastNetworkError()
        }
    }

    private fun updateBirthday(birthday: Long,loginResult: LoginResult?) {
        // Cleared before the connectivity check, so when offline the flag stays false and a toast
        // is shown.
        isUpdateBirthdayOk = false
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "updateBirthday")
            if(loginResult != null){
                val accessToken = loginResult.accessToken
                val sharkId = loginResult.sharkId
                mBSAccountRepository.updateProfile(ModifyProfileReq(null, null, birthday,null),sharkId, accessToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            isUpdateBirthdayOk = if (response.code != 0) {
                                Log.e(TAG, "birthday_error = " + response.code)
                                false
                            } else {
                                mView.markProfileCompleted()
                                true
                            }
                        }, {
                            it.printStackTrace()
                        })
            }
        } else {
            Log.i(TAG, "updateBirthday network error")
            mView.toastNetworkError()
        }
    }

    internal fun updateName(loginResult: LoginResult, name: String) {
        if (NetworkUtils.isConnected()) {
            Log.i(TAG, "updateName")
            // Cleared only when online; offline, an earlier successful save keeps the flag true.
            isUpdateNameOk = false
            val accessToken = loginResult.accessToken
            val sharkId = loginResult.sharkId
            // Sends only the name; the other fields are null.
            mBSAccountRepository.updateProfile(ModifyProfileReq(name, null ,null, null),sharkId,accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        isUpdateNameOk = if (response.code != 0) {
                            Log.e(TAG, "name_error = " + response.code)
                            false
                        } else {
                            mView.markProfileCompleted()
                            true
                        }
                    }, {
                        it.printStackTrace()
                    })
        } else {


            Log.i(TAG, "updateName network error")
            mView.toastNetworkError()
        }
    }
}
