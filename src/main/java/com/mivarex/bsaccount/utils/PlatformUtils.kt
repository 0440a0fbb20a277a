/*
 * Wraps the QQ, WeChat and Weibo login SDKs behind one process-wide object obtained from
 * getInstance, which keeps the application context. Each SDK client is created lazily on first use
 * and cached in a field. The logout and unregister methods clear those fields so the next call
 * builds a fresh client. WeChat results come back through handleWechatResp, which turns them into
 * a package-local broadcast. Weibo results need handleSsoAuthorizeCallback to receive the activity
 * result.
 */
package com.mivarex.bsaccount.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AccessTokenKeeper
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

class PlatformUtils private constructor(
    private val mContext: Context
) {
    private var wxApi: IWXAPI? = null
    /**
     * Creates the Tencent client on first call and returns the cached one afterwards.
     */
    fun getTencent(): Tencent {
        return mTencent ?: createTencent().also { mTencent = it }
    }

    private fun createTencent(): Tencent {
        return Tencent.createInstance("YOUR_QQ_APP_ID", mContext)
    }

    private var mTencent: Tencent? = null
    /**
     * Creates and registers the WeChat API once. Later calls reuse it until unregisterWechat
     * clears it.
     */
    fun getWxApi(): IWXAPI? {
        if (null == wxApi) {
            wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true)
            wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        }
        return wxApi
    }

    /**
     * Returns true only when a server-side login was started. If a session is already valid, it
     * logs out instead and returns false, so the caller has to call again to log in.
     */
    fun loginQQ(activity: Activity, listener: IUiListener): Boolean {
        val tencent = getTencent()
        return if (!tencent.isSessionValid) {
            tencent.loginServerSide(activity, "get_user_info", listener)
            true
        } else {
            tencent.logout(activity)
            false
        }
    }

    fun logoutQQ(){
        if (mTencent != null) {
            mTencent!!.logout(mContext)
            // Dropping the cached client makes the next getTencent create a new one.
            mTencent = null
        }
    }

    fun isQQInstalled(): Boolean {
        return com.mivarex.bsaccount.oauthsdk.utils.CommonUtil.isAppInstalled(mContext, "com.tencent.mobileqq")
    }

    /**
     * 发送授权请求给微信客户端
     * @return true 成功，false 失败
     */
    fun sendAuthToWechat(): Boolean {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "state_wechat_oauth_app"
        // The transaction tag lets handleWechatResp tell this auth response apart from other
        // WeChat responses.
        req.transaction = TRANSACTION_WECHAT_AUTH

        // Returns false when no API could be created.
        return getWxApi()?.sendReq(req) ?: false
    }

    fun unregisterWechat() {
        wxApi?.run {
            this.unregisterApp()
            this.detach()
            // Clearing the field makes the next getWxApi create and register a new API.
            this@PlatformUtils.wxApi = null
        }
    }

    fun isWXAppInstalled(): Boolean {
        return com.mivarex.bsaccount.oauthsdk.utils.CommonUtil.isAppInstalled(mContext, "com.tencent.mm")
    }

    private var ssoHandler: SsoHandler? = null
    /**
     * The first call installs the Weibo SDK and binds the handler to that activity. Later calls
     * return the same handler, even for a different activity.
     */
    fun getSsoHandler(activity: Activity): SsoHandler? {
        if (ssoHandler == null) {
            WbSdk.install(
                mContext, AuthInfo(
                    mContext, "YOUR_WEIBO_APP_KEY", "https://account.example/account/sdk/weibo_callback",
                    "all"
                )
            )
            ssoHandler = SsoHandler(activity)
        }
        return ssoHandler
    }

    fun authorizeViaWeibo(activity: Activity, listener: WbAuthListener) {
        getSsoHandler(activity)?.authorize(listener)
    }

    /**
     * Must be called from the activity's result callback, or the Weibo listener is never told the
     * outcome; it does nothing before a handler exists.
     */
    fun handleSsoAuthorizeCallback(requestCode: Int, resultCode: Int, data: Intent?) {
        ssoHandler?.authorizeCallBack(requestCode, resultCode, data)
    }

    fun logoutWeibo() {
        AccessTokenKeeper.clear(mContext)
        // Dropping the handler makes the next authorize re-install the SDK and bind to the current
        // activity.
        ssoHandler = null
    }

    fun isWeiboInstalled(): Boolean {
        return WbSdk.isWbInstall(mContext)
    }

    fun handleWechatResp(resp: BaseResp) {
        // Responses with any other transaction are ignored, so no broadcast is sent for them.
        if (TextUtils.equals(resp.transaction, TRANSACTION_WECHAT_AUTH)){
            val intent = Intent(BROADCAST_ACTION_WECHAT_AUTH)
            // Limiting the broadcast to this app's package keeps other apps from receiving the
            // auth code.
            intent.setPackage(mContext.packageName)
            // Success requires both ERR_OK and an auth response; any other case broadcasts
            // success=false without a code.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp is SendAuth.Resp){
                intent.putExtra(KEY_BROADCAST_KEY_SUCCESS, true)
                intent.putExtra(KEY_BROADCAST_KEY_CODE, resp.code)
            }else{
                intent.putExtra(KEY_BROADCAST_KEY_SUCCESS, false)
            }

            mContext.sendBroadcast(intent)
        }
    }

    companion object {
        private var instance: PlatformUtils? = null
        const val TRANSACTION_WECHAT_AUTH = "transaction_wechat_auth_bsaccount"
        const val BROADCAST_ACTION_WECHAT_AUTH =
            "com.mivarex.bsaccount.broadcast_action_wechat_auth"
        const val KEY_BROADCAST_KEY_SUCCESS = "success"
        const val KEY_BROADCAST_KEY_CODE = "code"
        /**
         * The instance is checked again inside the lock so that two threads racing past the first
         * check build only one instance. Keeping the application context avoids holding on to an
         * activity.
         */
        fun getInstance(context:Context): PlatformUtils {
            return instance ?: synchronized(this) {
                instance ?: PlatformUtils(context.applicationContext).let { instance = it; it }
            }
        }
    }
}
