/*
 * Turns logout-screen events into repository calls and maps the server's reply codes to view
 * actions. Network work runs on the io scheduler, and code and logout replies are observed on the
 * main thread. The request button is disabled before each code request and re-enabled on every
 * outcome but success, which starts the countdown instead. A server-side logout success returns
 * through the view to clearLocalData, which posts the event and closes.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.data.VerificationCodeLogoutReq
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.blankj.utilcode.util.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler

class LogoutPresenter(
        private val mView: LogoutContract.View,
        private val mBSAccountRepository: BSAccountRepository
) : LogoutContract.Presenter {
    private val TAG = "OAuthPresenter"
    /**
     * Passed to the view's close as the "result" extra: 10 after a completed logout, 9 when the
     * user cancels.
     */
    private val RESULT_CODE_SURE = 10
    private val RESULT_CODE_ERROR = 9
    /**
     * Binds itself to the view at construction, so the view's lateinit presenter is set before
     * start() is called.
     */
    init {
        mView.mPresenter = this
    }

    override fun cancel() {
        mView.close(RESULT_CODE_ERROR)
    }

    override fun sendVerificationCodeReq(sharkId: String, token: String) {
        mView.showDisabledReqVerificationCodeButton()
        mBSAccountRepository.getLogoutCode(sharkId,token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when (it.code) {
                        0 -> {
                            mView.showResendWaitingButton()
                            // 按今日已发送次数提示
                            when (it.data.times) {
                                8 -> {
                                    mView.toastTwoReqLeftToday()
                                }
                                9 -> {
                                    mView.toastOneReqLeftToday()
                                }

                                10 -> {
                                    mView.toastLastReqToday()
                                }

                                else -> {
                                    mView.toastVerificationCodeSent()
                                }
                            }
                        }

                        3009 -> {
                            // 短信发送超过次数限制
                            mView.showNormalReqVerificationCodeButton()
                            mView.toastTooManyReqToday()
                        }

                        else -> {
                            mView.showNormalReqVerificationCodeButton()
                            // Falls back to the invalid-number toast only when
                            // RemoteDataHandler.toastCommonErrorMsg returns false for this code.
                            if (!RemoteDataHandler.toastCommonErrorMsg(it.code)) {
                                mView.toastInvalidNumbers()
                            }
                        }
                    }
                }, {
                    it.printStackTrace()
                    mView.showNormalReqVerificationCodeButton()
                    mView.toastNetworkError()
                })
    }

    override fun logoutOnService(code: String, sharkId: String, token: String) {
        // Checks connectivity first, so an offline tap shows the network toast at once without a
        // request.
        if (NetworkUtils.isConnected()) {
            mBSAccountRepository.logoutOnService(VerificationCodeLogoutReq(code),  sharkId,token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when (it.code) {
                        0 -> {
                            // 退出，并发送结果给调用方
                            mView.showLogoutSuccess()
                        }

                        // 3010 keeps the screen open so the user can retype the code; any other
                        // nonzero code goes to showLogoutFail.
                        3010 -> {
                            // 验证码过期或者错误
                            mView.toastInvalidVerificationCode()
                        }

                        else -> {
                            mView.showLogoutFail(it.code, it.message)
                        }
                    }
                }, {
                    it.printStackTrace()
                    mView.showNormalReqVerificationCodeButton()
                    mView.toastNetworkError()
                })
        } else {
            mView.toastNetworkError()
        }
    }

    /**
     * Called only after a server-side success; postLogout and close run only if the repository
     * logout completes, and an error leaves the screen open with just a stack trace.
     */
    override fun clearLocalData() {
        mBSAccountRepository.logout()
            .subscribeOn(Schedulers.io())
            .subscribe({
                mView.postLogout()
                mView.close(RESULT_CODE_SURE)
            }, {
                it.printStackTrace()
            })
    }

    override fun showResendButton() {
        mView.hideResendWaitingButton()
    }

    override fun showLogoutBtn(code:String) {
        // A length above one enables logout: "" and "5" disable it, "58" enables it.
        if (code.length > 1) {
            mView.showLogoutBtn()
        } else {
            mView.hideLogoutBtn()
        }
    }

    override fun start() {
        val loginResult = mBSAccountRepository.getAccessToken()
        // Missing login data or fields become empty strings, so the view always gets non-null
        // values.
        val phoneNum = loginResult?.profile?.phoneNum ?: ""
        val sharkId = loginResult?.sharkId ?: ""
        val accessToken = loginResult?.accessToken ?: ""
        mView.showUserInfo(phoneNum,sharkId,accessToken)
    }

}
