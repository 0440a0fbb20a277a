/*
 * An activity that links one third-party account, picked by an int extra, to the user by running
 * that platform's sign-in flow. initData reads the platform, initView labels the screen, and the
 * bind button calls a per-platform auth method that shows a cover overlay while it waits. Results
 * come back four ways: the QQ IUiListener through onActivityResult, the Weibo WbAuthListener, a
 * WeChat broadcast receiver registered in onCreate, and a one-shot receiver registered just before
 * the PLATFORM_XIAOMI auth intent starts. Each success passes a code or token to
 * mPresenter.bindThird, and each failure hides the overlay; the presenter then answers through the
 * View methods such as showAccountBindPage. onDestroy unregisters both receivers and logs out of
 * the three SDKs.
 */
package com.mivarex.bsaccount.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.BSToastUtils
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.data.AccountBindResp
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.view.CircleImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.sina.weibo.sdk.auth.AccessTokenKeeper
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import miui.app.ActionBar
import org.json.JSONObject

/**
 * 三方账号绑定页
 */
class AccountBindActivity : BaseMiActivity(), AccountBindContract.View {
    /**
     * This class never assigns this field, and onCreate does not keep the AccountBindPresenter it
     * builds, so the field only has a value if that presenter sets it; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var mPresenter: AccountBindContract.Presenter

    /**
     * Created once in onCreate and kept for the activity's lifetime; onDestroy checks
     * isInitialized before unregistering it.
     */
    private lateinit var wechatAuthReceiver: BroadcastReceiver

    // 1: 小米, 2: 微信, 3: QQ, 4: 微博
    private var bindPlatform: Int = -1

    /**
     * Replaced on every PLATFORM_XIAOMI bind attempt, and the previous instance is unregistered
     * first, so at most one is registered at a time.
     */
    private lateinit var xiaomiOauthReceiver: BroadcastReceiver

    /**
     * The same listener goes to loginQQ and to Tencent.onActivityResultData, so both paths end
     * here; any response that is not a JSONObject counts as a failure.
     */
    private val qqLoginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            if (response is JSONObject) {
                this@AccountBindActivity.initOpenidAndTokenForQQ(response)
                Log.e(TAG, "login success for qq")
            } else {
                this@AccountBindActivity.hideDataLoadingPage()
                this@AccountBindActivity.toastBindFailed()
            }
        }

        override fun onCancel() {
            this@AccountBindActivity.hideDataLoadingPage()
            this@AccountBindActivity.toastBindCanceled()
        }

        override fun onError(error: UiError?) {
            Log.e(TAG, "qq login error: ${error?.toString()}")
            this@AccountBindActivity.hideDataLoadingPage()
            this@AccountBindActivity.toastBindFailed()
        }
    }

    /**
     * A valid session is saved with AccessTokenKeeper and then bound, with the token string passed
     * as both the second and third arguments; a null token, an invalid session or a failure hides
     * the overlay and shows the failed toast.
     */
    private val wbAuthListener = object : WbAuthListener {
        override fun onSuccess(token: Oauth2AccessToken?) {
            if (token != null) {
                if (token.isSessionValid) {
                    AccessTokenKeeper.writeAccessToken(this@AccountBindActivity.applicationContext, token)
                    this@AccountBindActivity.mPresenter.bindThird(PlatformConstants.PLATFORM_WEIBO, token.getToken(), token.getToken())
                } else {
                    this@AccountBindActivity.hideDataLoadingPage()
                    this@AccountBindActivity.toastBindFailed()
                    Log.e(TAG, "weibo auth session invalid")
                }
            } else {
                this@AccountBindActivity.hideDataLoadingPage()
                this@AccountBindActivity.toastBindFailed()
                Log.e(TAG, "weibo auth token is null")
            }
        }

        override fun onFailure(error: WbConnectErrorMessage?) {
            this@AccountBindActivity.hideDataLoadingPage()
            this@AccountBindActivity.toastBindFailed()
            Log.e(TAG, "weibo auth failed: ${error?.errorMessage}")
        }

        override fun cancel() {
            this@AccountBindActivity.hideDataLoadingPage()
            this@AccountBindActivity.toastBindCanceled()
        }
    }

    /**
     * initData must run before initView because initView branches on bindPlatform; the WeChat
     * receiver is registered here rather than per tap, so it already exists whenever a WeChat
     * reply arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_bind)
        AccountBindPresenter(this, Injection.provideAccountRepository(this.applicationContext))

        initData()
        initView()

        registerWechatBroadcastReceiver()

    }

    private fun initData() {
        // A missing extra gives -1, which matches no platform: the screen gets the fallback icon
        // and title, and the bind button does nothing.
        bindPlatform = this.intent.getIntExtra(KEY_BIND_PLATFORM, -1)
    }

    private fun initView() {
        addCoverImage()

        val actionBar: ActionBar? = actionBar
        // Starts as the R.string.xiaomi text so the else branch still has a name for the title and
        // tips.
        var thirdName: String = getString(R.string.xiaomi)
        // Declared without a value; every branch of the when assigns it exactly once, which
        // satisfies Kotlin's definite-assignment check.
        val iconRes: Int
        when (bindPlatform) {
            PlatformConstants.PLATFORM_XIAOMI -> {
                thirdName = getString(R.string.xiaomi)
                this.findViewById<TextView>(R.id.tv_third_account_type).text = getString(R.string.xiaomi_account_list)
                iconRes = R.drawable.icon_xiaomi
            }

            PlatformConstants.PLATFORM_WECHAT -> {
                iconRes = R.drawable.icon_wechat
                thirdName = getString(R.string.wechat)
                this.findViewById<TextView>(R.id.tv_third_account_type).text = getString(R.string.wechat)
            }

            PlatformConstants.PLATFORM_QQ -> {
                iconRes = R.drawable.icon_qq
                thirdName = getString(R.string.qq_account)
                this.findViewById<TextView>(R.id.tv_third_account_type).text = getString(R.string.qq_account)
            }

            PlatformConstants.PLATFORM_WEIBO -> {
                iconRes = R.drawable.icon_weibo
                thirdName = getString(R.string.sina_weibo)
                this.findViewById<TextView>(R.id.tv_third_account_type).text = getString(R.string.sina_weibo)
            }
            else -> iconRes = R.drawable.icon_shark
        }
        actionBar?.title = getString(R.string.bind_page_title, thirdName)

        DisplayUtils.setCommonOperationBtnStyle(this, this.findViewById(R.id.btn_bind))

        // The same resource is used as placeholder and as error image, so the platform icon still
        // shows if the load fails.
        Glide.with(this)
            .load(iconRes)
            .placeholder(iconRes)
            .error(iconRes)
            .into(this.findViewById<CircleImageView>(R.id.iv_avatar_third))

        this.findViewById<TextView>(R.id.tv_bind_tip_first).text = getString(R.string.account_bind_tip_first, thirdName)
        this.findViewById<TextView>(R.id.tv_bind_tip_second).text = getString(R.string.account_bind_tip_second, thirdName)

        this.findViewById<Button>(R.id.btn_bind)
            .setOnClickListener {
                this.bindThird()
            }
    }

    /**
     * 盖一层图片作为进度显示和遮罩, 用于第三方等待回调时
     */
    private fun addCoverImage() {
        // Inflating into the decor view puts the cover above the whole window, action bar
        // included; getCoverImage later finds its iv_loading_data view there.
        val root = this.window?.decorView
        root?.let {
            val inflater = LayoutInflater.from(this)
            inflater.inflate(R.layout.layout_cover_image, root as ViewGroup)
        }
    }

    /**
     * Only the four known platform codes start a flow; any other value leaves the tap with no
     * effect.
     */
    private fun bindThird() {
        when (bindPlatform) {
            PlatformConstants.PLATFORM_XIAOMI ->
                getXmAuthCode()
            PlatformConstants.PLATFORM_WECHAT ->
                authViaWechat()
            PlatformConstants.PLATFORM_QQ ->
                authViaQQ()
            PlatformConstants.PLATFORM_WEIBO ->
                authViaWeibo()
            else -> {}
        }
    }

    private fun registerXiaomiOauthReceiver() {
        // Unregistering first keeps repeated taps from stacking receivers for the same action.
        unregisterXiaomiOauthReceiver()
        xiaomiOauthReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val requestTag = intent.getStringExtra("request_tag")
                val result = intent.getBundleExtra("com.mivarex.account.result")
                val success = result?.getBoolean("success", false)
                val code = result?.getString("code")
                val msg = result?.getString("msg")
                // Only replies carrying this screen's request tag are handled. Success needs
                // success == true and a non-empty code; otherwise the overlay is only hidden and
                // no toast is shown.
                if (TextUtils.equals(requestTag, REQUEST_TAG_BIND_XM)) {
                    if (success == true && !TextUtils.isEmpty(code)) {
                        Log.e(TAG, "request xiaomi success")
                        BSToastUtils.showToastInDebug("auth code: $code")
                        // The !! cannot throw, because TextUtils.isEmpty returns true for null and
                        // so the check above already rules null out.
                        mPresenter.bindThird(PlatformConstants.PLATFORM_XIAOMI, code!!)
                    } else {
                        Log.e(TAG, "request xiaomi failed: $msg")
                        hideDataLoadingPage()
                    }
                }
                // Runs for every broadcast on this action, even one with another request tag, so
                // the first broadcast to arrive always removes the receiver.
                unregisterXiaomiOauthReceiver()
            }
        }
        val intentFilter = IntentFilter("com.mivarex.account.action.broadcast.XIAOMI_OAUTH")
        this.registerReceiver(xiaomiOauthReceiver, intentFilter)
    }

    private fun unregisterXiaomiOauthReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. For example, after onReceive has unregistered itself, the second call from
        // onDestroy throws and the exception is caught here.
        try {
            if (this::xiaomiOauthReceiver.isInitialized) {
                this@AccountBindActivity.unregisterReceiver(xiaomiOauthReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getXmAuthCode(): Boolean {
        val intent = Intent("com.mivarex.account.action.GET_XIAOMI_CODE")
        intent.putExtra("resp_type", Constants.RESP_TYPE_BROADCAST)
        intent.putExtra("skip_confirm", false)
        intent.putExtra("request_tag", REQUEST_TAG_BIND_XM)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        try {
            // The receiver is registered before startActivity, so a reply cannot arrive with
            // nothing listening. If startActivity throws, for example ActivityNotFoundException
            // when no app handles the action, the receiver is removed and false is returned.
            registerXiaomiOauthReceiver()

            startActivity(intent)
            // Passing 0 for both animations makes the switch to the auth screen instant.
            overridePendingTransition(0, 0)
            // Stays true until onDestroy; it is not reset when the reply broadcast arrives.
            inMiAuthStep = true

            showDataLoadingPage()

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            unregisterXiaomiOauthReceiver()
        }
        return false
    }

    /**
     * getString throws JSONException when openid or access_token is missing; the catch turns that
     * into the same hide-and-toast failure as an empty token.
     */
    private fun initOpenidAndTokenForQQ(response: JSONObject) {
        try {
            val openid = response.getString("openid")
            val accessToken = response.getString("access_token")
            val tencent = PlatformUtils.getInstance(this).getTencent()
            if (!TextUtils.isEmpty(accessToken)) {
                // The openid is set on the shared Tencent instance before the token goes to the
                // presenter.
                tencent.setOpenId(openid)
                mPresenter.bindThird(PlatformConstants.PLATFORM_QQ, accessToken)
            } else {
                this.hideDataLoadingPage()
                this.toastBindFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.hideDataLoadingPage()
            this.toastBindFailed()
        }
    }

    private fun authViaQQ() {
        // Needs QQ installed and loginQQ to return true before the overlay is shown; otherwise a
        // toast explains which check failed.
        if (PlatformUtils.getInstance(this@AccountBindActivity).isQQInstalled()) {
            if (PlatformUtils.getInstance(this@AccountBindActivity).loginQQ(this, qqLoginListener)) {
                this.showDataLoadingPage()
            } else {
                toastBindFailed()
                Log.e(TAG, "send qq auth failed")
            }
        } else {
            Log.e(TAG, "qq not installed")
            toastAppNotInstalled(PlatformConstants.PLATFORM_QQ)
        }
    }

    /**
     * 注册接收微信授权返回微信app的广播
     */
    private fun registerWechatBroadcastReceiver() {
        // The reply carries a success boolean and a code; a bind only starts when success is true
        // and the code is non-empty.
        wechatAuthReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val result = intent.getBooleanExtra("success", false)
                val code = intent.getStringExtra("code")
                if (result && !TextUtils.isEmpty(code)) {
                    mPresenter.bindThird(PlatformConstants.PLATFORM_WECHAT, code!!)
                } else {
                    hideDataLoadingPage()
                    toastBindFailed()
                }
            }
        }
        val intentFilter = IntentFilter("com.mivarex.bsaccount.broadcast_action_wechat_auth")
        // From API 33 (TIRAMISU), RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(wechatAuthReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(wechatAuthReceiver, intentFilter)
        }
    }

    /**
     * 微信账号授权
     */
    private fun authViaWechat() {
        if (PlatformUtils.getInstance(this@AccountBindActivity).isWXAppInstalled()) {
            // When sending the auth request fails, the failure is only logged: the overlay is not
            // shown and no toast appears.
            if (PlatformUtils.getInstance(this@AccountBindActivity).sendAuthToWechat()) {
                showDataLoadingPage()
            } else {
                Log.e(TAG, "send wechat auth failed")
            }
        } else {
            Log.e(TAG, "wechat not installed")
            this@AccountBindActivity.toastAppNotInstalled(PlatformConstants.PLATFORM_WECHAT)
        }
    }

    private fun authViaWeibo() {
        // No install check is made here. The overlay is shown right after the call, and
        // wbAuthListener hides it on every outcome.
        PlatformUtils.getInstance(this)
            .authorizeViaWeibo(this, wbAuthListener)

        showDataLoadingPage()
    }

    /**
     * A null list does nothing. Otherwise the list is broadcast, and if it holds an entry whose
     * platform equals bindPlatform (for example 3 when binding QQ), that entry is opened in
     * XiaomiBoundDetailActivity; this activity is not finished here.
     */
    override fun showAccountBindPage(bindList: List<AccountBindResp>?) {
        Log.i(TAG, "showAccountBindPage")
        bindList?.let { it ->
            sendBindListInfo(it)
            it.firstOrNull { b ->
                b.platform == bindPlatform
            }?.let {
                val intent = Intent(this@AccountBindActivity, XiaomiBoundDetailActivity::class.java)
                intent.putExtra("account_bind_info", it as Parcelable)
                startActivity(intent)
            }

        }
    }

    private fun sendBindListInfo(bindList: List<AccountBindResp>) {
        Log.i(TAG, "sendBindListInfo")
        // setPackage keeps the broadcast inside this app. The cast needs the list to be an
        // ArrayList of Parcelable; if the cast throws, the exception is caught and the broadcast
        // is still sent, without bindList.
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.BIND.ACCOUNT.CHANGE"
        intent.setPackage(this.packageName)
        try {
            // parcelable放入intent, 非序列化会异常
            @Suppress("UNCHECKED_CAST")
            intent.putParcelableArrayListExtra("bindList", bindList as ArrayList<out Parcelable>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.sendBroadcast(intent)
    }

    override fun toastBindSuccess() {
        ToastUtils.showShort(R.string.bind_success)
    }

    override fun toastBindFailed() {
        ToastUtils.showShort(R.string.bind_failed)
    }

    override fun toastBindCanceled() {
        ToastUtils.showShort(R.string.bind_canceled)
    }

    override fun toastAppNotInstalled(platform: Int) {
        when (platform) {
            PlatformConstants.PLATFORM_WECHAT ->
                ToastUtils.showShort(R.string.install_wechat_please)
            PlatformConstants.PLATFORM_QQ ->
                ToastUtils.showShort(R.string.install_qq_please)
            else ->
                ToastUtils.showShort(R.string.install_app_first)
        }
    }

    override fun sendBindMsg() {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND"
        // FLAG_RECEIVER_INCLUDE_BACKGROUND lets manifest-declared receivers of apps in the
        // background get this implicit broadcast; no package is set, so it is not limited to this
        // app.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
        this.sendBroadcast(intent)
    }

    override fun postBind() {
        try {
            val data = JSONObject()
            // The payload reports the page and the bound platform, for example {"page":2,"type":2}
            // after a WeChat bind; any exception during building or sending is caught and only
            // printed.
            data.put("page", 2)
            data.put("type", bindPlatform)
            BsEventAgent.getInstance(applicationContext).onEvent(
                1610002L, data.toString()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The error code is ignored; only the message text is shown.
     */
    override fun showError(code: Int, msg: String) {
        ToastUtils.showShort(msg)
    }

    /**
     * 显示网络异常toast
     */
    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    /**
     * 获取加载前景图
     */
    private fun getCoverImage(): View? {
        // Looked up on each call, so show and hide silently do nothing if the cover was not
        // inflated.
        return this@AccountBindActivity.window?.decorView?.findViewById(R.id.iv_loading_data)
    }

    override fun showDataLoadingPage() {
        getCoverImage()?.visibility = View.VISIBLE
    }

    override fun hideDataLoadingPage() {
        getCoverImage()?.visibility = View.GONE
    }

    override fun close() {
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // QQ 登录请求码
        if (requestCode == 11101) {
            // Every result, QQ or not, is also passed to handleSsoAuthorizeCallback before
            // reaching the superclass.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
        }

        PlatformUtils.getInstance(this)
            .handleSsoAuthorizeCallback(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is static, so resetting it here clears it for the whole process, not only for
        // this instance.
        inMiAuthStep = false
        if (this::wechatAuthReceiver.isInitialized) {
            this.unregisterReceiver(wechatAuthReceiver)
        }
        unregisterXiaomiOauthReceiver()

        // Each SDK session is closed whichever platform this screen was opened for.
        PlatformUtils.getInstance(this)
            .logoutQQ()
        PlatformUtils.getInstance(this)
            .unregisterWechat()
        PlatformUtils.getInstance(this)
            .logoutWeibo()

    }

    companion object {
        const val TAG = "AccountBindActivity"

        const val KEY_BIND_PLATFORM = "BIND_PLATFORM"

        /**
         * Sent with the PLATFORM_XIAOMI auth request and checked in the reply, so replies to other
         * requests are not handled as this screen's bind.
         */
        private const val REQUEST_TAG_BIND_XM = "tag_from_account_bind"

        @JvmStatic
        var inMiAuthStep: Boolean = false

    }
}
