/*
 * Splits the sign-up/login screen from its presenter. The presenter validates the phone number and
 * verification code and requests codes. It logs in by number, through third-party platforms or by
 * carrier one-tap, and reports back through the View. The View covers input box and button states,
 * the prefix chooser, third-party auth launchers and loading pages. It also handles result
 * delivery through sendOkMsg, sendErrMsg and postLoggedIn, plus a toast for each outcome.
 */
package com.mivarex.bsaccount.ui

import com.mivarex.bsaccount.BasePresenter
import com.mivarex.bsaccount.BaseView
import com.mivarex.bsaccount.data.LoginResult

interface SignupLoginContract {

    interface View : BaseView<Presenter> {

        fun showEmptyVerificationCodeInputBox()

        fun showNormalReqVerificationCodeButton()

        fun showResendWaitingButton()

        fun showNormalLoginButton()

        /**
         * Takes a nullable flag, matching the Boolean? from validateVerificationCode and the
         * codeLegal parameter of validateAll. A null can therefore travel from validation to
         * display as a third state.
         */
        fun showLegalVerificationCodeSign(legal: Boolean?)

        fun showDisabledLoginButton()

        fun showDisabledReqVerificationCodeButton()

        fun hideResendWaitingButton()

        fun hideLegalVerificationCodeSign()

        fun showPolicyHint()

        /**
         * The default null lets callers show the prefix without naming one. Kotlin keeps this
         * default on the interface, so overrides cannot declare their own.
         */
        fun showPrefix(prefix: Int? = null)

        fun openPrefixChooser()

        fun authViaWeibo()

        fun authViaWechat()

        fun authViaQQ()
        fun authViaXiaomi()

        fun loginForAuthCode(): Boolean

        fun clearNumbersOfInputBox()

        fun showProfileInit(loginResult: LoginResult)

        fun sendOkMsg(token: String, state: String?)

        fun sendErrMsg(err: Int)

        fun close()

        fun toastInvalidNumbers()

        fun toastInvalidVerificationCode()

        fun toastNumbersBlank()

        fun toastVerificationCodeBlank()

        fun toastNetworkError()

        fun toastInternalError()

        fun toastRequestTimeout()

        fun toastVerificationCodeSent()

        fun toastTooManyReqToday()

        fun toastOneReqLeftToday()

        fun toastTwoReqLeftToday()

        fun toastLastReqToday()

        fun toastExpiredVerificationCode()

        fun toastAppNotInstalled()

        fun toastLoginCancel()

        fun toastLoginFail()

        fun toastMsg(msg: String)

        fun onTokenExpired()

        fun showClearBtn()

        fun hideClearBtn()

        fun showDataLoadingPage()

        fun hideDataLoadingPage()

        fun isActive(): Boolean

        fun toastLoggedIn()

        fun postLoggedIn(sharkId: String, accessToken: String, refreshToken: String)

        fun toastWebServiceError()

        fun showThirdVendorsPanel()

        fun hideThirdVendorsPanel()

        fun gotoBindShark(platform: Int, unionId: String)

        fun sendCancelledBroadcast()

        /** Outcome of a one-tap login or bind, for the one-tap screen's analytics. */
        fun loginRequestSuccess() {}

        /**
         * Like loginRequestSuccess, this has an empty default body, so views other than the
         * one-tap screen need not override it.
         */
        fun loginRequestError(err: Int, msg: String) {}
    }

    interface Presenter : BasePresenter {

        fun validateNumbers(numbers: String): Boolean

        fun validateVerificationCode(code: String): Boolean?

        fun showResendButton()

        fun sendVerificationCodeReq(prefix: Int, numbers: String)

        fun login(prefix: Int, numbers: String, verificationCode: String)

        fun validateAll(numbersLegal: Boolean, codeLegal: Boolean?)

        fun chooseInternationalPrefix()

        /**
         * Only clientId and redirectUri are required; state and scope default to null when callers
         * leave them out.
         */
        fun auth(
                clientId: String,
                redirectUri: String,
                state: String? = null,
                scope: String? = null
        )

        /**
         * accessToken defaults to null, so callers may log in with only the platform and code.
         */
        fun loginViaThird(platform: Int, code: String, accessToken: String? = null)

        fun cancel()

        fun authViaThird(type: String)

        fun clearNumbers()

        fun cancelLogin()

        /** Carrier one-tap login with the SDK's token. */
        fun reqQuickLoginPhone(token: String)

        /** Binds the carrier's number to the unbound third-party account, then logs in. */
        fun bindSharkByQuickPhone(platform: Int, unionId: String, token: String)

    }
}
