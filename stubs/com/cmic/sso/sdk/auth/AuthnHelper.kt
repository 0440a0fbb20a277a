// Stand-in for the carrier one-tap sign-in SDK's AuthnHelper (not the real SDK). The SIM's number
// is AuthnHelper.phoneNumber (system property "stub.cmic.number", default 13800138000; null or
// empty means no SIM). getPhoneInfo answers resultCode "103000" with the masked number under
// "securityphone"; loginAuth opens LoginAuthActivity, whose login button answers "103000" with
// token "cmic-token-<number>" (the account server stand-in reads the number from it) and whose
// back key answers "200020". With no SIM both answer "200010". quitAuthActivity closes the page and
// then (posted to the main thread, once the page is gone) tells the waiting listener with a null result.
@file:Suppress("UNUSED_PARAMETER")

package com.cmic.sso.sdk.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.cmic.sso.sdk.view.AuthThemeConfig
import com.cmic.sso.sdk.view.LoginAuthActivity
import org.json.JSONObject

class AuthnHelper private constructor(private val context: Context) {
    internal var themeConfig = AuthThemeConfig.Builder().build()
    internal var page: LoginAuthActivity? = null
    private var loginListener: TokenListener? = null
    private var loginRequestCode = 0

    /** Answers come at once, so the time limit is never reached. */
    fun setOverTime(overTime: Long) {}

    fun setAuthThemeConfig(config: AuthThemeConfig) {
        themeConfig = config
    }

    fun getNetworkType(context: Context): JSONObject {
        val type = if (number() == null) "0" else "1"
        return JSONObject().put("operatorType", type).put("networkType", type)
    }

    fun getPhoneInfo(appId: String, appKey: String, listener: TokenListener, requestCode: Int) {
        val number = number()
        listener.onGetTokenComplete(requestCode,
            if (number == null) result(NO_SIM) else result(SUCCESS).put("securityphone", mask(number)))
    }

    fun loginAuth(appId: String, appKey: String, listener: TokenListener, requestCode: Int) {
        if (number() == null) {
            listener.onGetTokenComplete(requestCode, result(NO_SIM))
            return
        }
        loginListener = listener
        loginRequestCode = requestCode
        context.startActivity(Intent(context, LoginAuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun quitAuthActivity() {
        page?.finish()
        page = null
        Handler(Looper.getMainLooper()).post { answer(null) }
    }

    internal fun maskedNumber() = number()?.let { mask(it) } ?: ""

    internal fun login(page: Activity) {
        val number = number() ?: return
        val clickListener = themeConfig.logBtnClickListener
        clickListener?.onLoginClickStart(page, null)
        val result = result(SUCCESS).put("token", TOKEN_PREFIX + number)
        loginListener?.onGetTokenComplete(loginRequestCode, result)
        clickListener?.onLoginClickComplete(page, result)
    }

    internal fun cancel() = answer(result(USER_CANCEL))

    private fun answer(result: JSONObject?) {
        val listener = loginListener ?: return
        loginListener = null
        listener.onGetTokenComplete(loginRequestCode, result)
    }

    private fun number() = phoneNumber?.takeIf { it.isNotEmpty() }

    private fun mask(number: String) = number.take(3) + "****" + number.takeLast(4)

    private fun result(code: String) = JSONObject().put("resultCode", code)

    companion object {
        const val TOKEN_PREFIX = "cmic-token-"
        private const val SUCCESS = "103000"
        private const val USER_CANCEL = "200020"
        private const val NO_SIM = "200010"

        @JvmField
        var phoneNumber: String? = System.getProperty("stub.cmic.number", "13800138000")
        private var instance: AuthnHelper? = null

        /** One helper per application (a test's new application gets a new one). */
        @JvmStatic
        fun getInstance(context: Context): AuthnHelper {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: AuthnHelper(app).also { instance = it }
        }
    }
}
