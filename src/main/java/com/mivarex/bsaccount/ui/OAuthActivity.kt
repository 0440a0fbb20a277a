/*
 * Shows an authorization prompt to the app named by the "appPackage" extra and sends that app a
 * result. onCreate creates the presenter, reads the extras, wires the buttons, registers a
 * receiver for system-dialog close broadcasts, starts the presenter and then asks for phone-state
 * and SMS permissions. User actions (login, tap outside, back, other login) go to the presenter or
 * to SimpleLoginActivity. The presenter calls back into the View methods here to fill in user
 * info, show toasts or deliver a token. Every answer goes through sendRespCmd, which the
 * hasCallback flag limits to one send per activity instance.
 */
package com.mivarex.bsaccount.ui

import android.Manifest
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.AuthUtils
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.stub.EntryActivity
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.view.CircleImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide

import java.io.IOException

import org.json.JSONObject

class OAuthActivity: BaseMiActivity(), OAuthContract.View {

    private val TAG = "OAuthActivity"
    private val REQ_FEATURES_PERMISSIONS = 200
    /**
     * Defaults to true and keeps that value when the intent has no extras; when false, initView
     * hides the alternative-login button.
     */
    private var allowTempLogin = true
    private var pkgName: String? = null
    /**
     * Set only after a response has actually been sent, so sendRespCmd drops every later success
     * or error message.
     */
    private var hasCallback = false

    /**
     * Turns false as soon as finish() has been called, so callers can tell whether the screen is
     * still usable.
     */
    override val isActive: Boolean
        get() = !isFinishing

    override lateinit var mPresenter: OAuthContract.Presenter

    /**
     * Created in onCreate; onDestroy checks isInitialized so that unregistering is skipped if
     * onCreate never reached the assignment.
     */
    lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        setContentView(R.layout.activity_oauth)
        // Create the presenter; it registers itself with the view
        OAuthPresenter(this, Injection.provideAccountRepository(applicationContext))

        // initData must run before initView, because initView reads allowTempLogin.
        initData()
        initView()
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        closeSystemDialogsIntentReceiver = CloseSystemDialogsIntentReceiver(this)
        registerReceiver(closeSystemDialogsIntentReceiver, filter)
        // Started after the layout and listeners exist, so any view callbacks the presenter makes
        // can find their views.
        mPresenter.start()
        requestPermission()
    }

    private fun initData() {
        val bundle = intent.extras
        if (null != bundle) {
            allowTempLogin = bundle.getBoolean("bsapi_authcmd_req_allow_temp_login", true)
        }
        pkgName = intent.getStringExtra("appPackage")
    }

    private fun initView() {
        // 隐藏系统提供的actionBar
        actionBar?.hide()

        // Taps on the outer container cancel. The inner content_container has its own listener
        // that only logs, so taps on the card are consumed there and never reach the container.
        findViewById<RelativeLayout>(R.id.container).setOnClickListener {
            mPresenter.cancel()
        }
        findViewById<LinearLayout>(R.id.content_container).setOnClickListener {
            Log.i(TAG, "no responding")
        }
        findViewById<TextView>(R.id.loginByOtherBtn).setOnClickListener {
            loginByOther()
        }
        findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            auth()
        }
        // With temp login off, the login button is left alone in the row, so its left margin is
        // zeroed to remove the gap that separated it from the hidden button. The cast assumes the
        // button sits in a LinearLayout.
        if (!allowTempLogin) {
            findViewById<TextView>(R.id.loginByOtherBtn).visibility = View.GONE
            val params = findViewById<TextView>(R.id.loginBtn).layoutParams as LinearLayout.LayoutParams
            params.leftMargin = 0
            findViewById<TextView>(R.id.loginBtn).layoutParams = params
        }
    }

    /**
     * Reads clientId plus the optional scope, state and redirect URI from the extras, with the
     * redirect defaulting to "". The !! throws if "clientId" is missing. The method also runs
     * again after account verification succeeds.
     */
    private fun auth() {
        val clientId = intent.getStringExtra("clientId")
        var redirectUri = ""
        val bundle = intent.extras
        var state: String? = null
        var scope: String? = null
        if (null != bundle) {
            scope = bundle.getString("_bsapi_authcmd_req_scope")
            state = bundle.getString("_bsapi_authcmd_req_state")
            redirectUri = bundle.getString("_bsapi_authcmd_req_redirect_uri") ?: ""
        }
        mPresenter.auth(clientId!!, redirectUri, state, scope)
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
        if (this::closeSystemDialogsIntentReceiver.isInitialized) {
            unregisterReceiver(closeSystemDialogsIntentReceiver)
        }
    }

    // Back cancels like a tap outside, so the calling app gets its answer.
    override fun onBackPressed() {
        mPresenter.cancel()
    }

    /**
     * Asks only for the permissions not yet granted. For example, if READ_PHONE_STATE is granted
     * but READ_SMS is not, the request holds just READ_SMS. If both are granted, no dialog is
     * shown.
     */
    private fun requestPermission() {
        val permissions: Array<String>
        val permissionList: ArrayList<String> = ArrayList()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.READ_SMS)
        }
        if (permissionList.size > 0) {
            permissions = permissionList.toTypedArray()
            ActivityCompat.requestPermissions(this, permissions, REQ_FEATURES_PERMISSIONS)
        }
    }

    /**
     * Results for this request code are only logged, and the authorization flow goes on the same
     * way whether each permission is granted or denied. Other codes go to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_FEATURES_PERMISSIONS) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    println("=== Permission Granted: " + permissions[i])
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    println("=== Permission Denied: " + permissions[i])
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Passes clientId, appPackage and all original extras to SimpleLoginActivity. It then finishes
     * this screen with no transition animation, so the swap is not animated.
     */
    override fun loginByOther() {
        val clientId = intent.getStringExtra("clientId")
        val pkgName = intent.getStringExtra("appPackage")
        val bundle = intent.extras
        val intent = Intent(this, SimpleLoginActivity::class.java)
        intent.putExtra("clientId", clientId)
        intent.putExtra("appPackage", pkgName)
        if (null != bundle) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun showAppIcon() {
        TODO("not implemented")
    }

    override fun showAppName() {
        TODO("not implemented")
    }

    /**
     * A null value leaves userIdTV untouched. Any other value is shown and the view is made
     * visible.
     */
    override fun showUserInfo(info: String?) {
        info?.let {
            findViewById<TextView>(R.id.userIdTV).text = it
            findViewById<TextView>(R.id.userIdTV).visibility = View.VISIBLE
        }
    }

    /**
     * Null or empty URLs skip loading, so the avatar keeps its layout image. Glide shows ic_avatar
     * both while loading and on failure.
     */
    override fun showAvatar(info: String?) {
        if (!TextUtils.isEmpty(info)) {
            Glide.with(this)
                .load(info)
                .placeholder(R.drawable.ic_avatar)
                .error(R.drawable.ic_avatar)
                .into(findViewById<CircleImageView>(R.id.userAvatarIV))
        }
    }

    override fun showAuthContentList() {
        TODO("not implemented")
    }

    override fun showLoginBtn() {
        TODO("not implemented")
    }

    /**
     * Hands control to EntryActivity with result code 1 and then finishes, with no transition
     * animation.
     */
    override fun close() {
        val intent = Intent(this, EntryActivity::class.java)
        intent.putExtra("wizard_activity_result_code", 1)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    override fun toastLoggedIn() {
        ToastUtils.showShort(R.string.logged_in)
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastWebServiceError() {
        ToastUtils.showShort(R.string.web_service_error)
    }

    override fun toastInternalError() {
        ToastUtils.showShort(R.string.internal_err)
    }

    override fun onTokenExpired() {
        ToastUtils.showShort(R.string.token_expired)
    }

    override fun startAccountVerify() {
        showAccountVerifyPage()
    }

    /**
     * Reports an error at once if no stored account exists or if confirmCredentials returns null.
     * Otherwise the callback runs when the system credential check ends. A true KEY_BOOLEAN_RESULT
     * re-enters auth(). A false result, a cancel or any exception ends in onAuthError.
     */
    private fun showAccountVerifyPage() {
        val bsAccount = BsAccount(applicationContext).getInstance().getBsAccount()
        if (bsAccount == null || AccountManager.get(applicationContext).confirmCredentials(
                bsAccount,
                null,
                this,
                { future: AccountManagerFuture<Bundle?> ->
                    try {
                        val result = future.result
                        val verified = result!!.getBoolean(
                            AccountManager.KEY_BOOLEAN_RESULT, false
                        )
                        if (verified) {
                            auth()
                        } else {
                            onAuthError()
                        }
                    } catch (e: OperationCanceledException) {
                        e.printStackTrace()
                        onAuthError()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        onAuthError()
                    } catch (e: AuthenticatorException) {
                        e.printStackTrace()
                        onAuthError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onAuthError()
                    }
                },
                null
            ) == null
        ) {
            onAuthError()
        }
    }

    /**
     * Sends error code -5 to the calling app and then closes the screen.
     */
    private fun onAuthError() {
        sendErrMsg(-5)
        close()
    }

    /**
     * Fills a response with errCode 0, the token and the state. It then logs an analytics event
     * with the target package and account id. Analytics failures are caught, so the response is
     * still sent. If the "appPackage" extra is missing, nothing is sent.
     */
    override fun sendOkMsg(sharkId: String, token: String, state: String?) {
        Log.i(TAG, "sendOkMsg")
        val resp = AuthCmd.Resp()
        resp.errCode = 0
        resp.token = token
        resp.state = state
        val bundle = Bundle()
        resp.toBundle(bundle)
        val targetPkg = intent.getStringExtra("appPackage")
        try {
            val json = JSONObject()
            json.put("package", targetPkg)
            json.put("account", sharkId)
            json.put("oauth", "true")
            json.put("page", 5)
            BsEventAgent.getInstance(applicationContext).onEvent(1610000L, json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        targetPkg?.let { sendRespCmd(it, resp) }
    }

    /**
     * Sends a response that carries only the error code, and only when "appPackage" is present.
     */
    override fun sendErrMsg(err: Int) {
        Log.i(TAG, "sendErrMsg")
        val resp = AuthCmd.Resp()
        resp.errCode = err
        val bundle = Bundle()
        resp.toBundle(bundle)
        val targetPkg = intent.getStringExtra("appPackage")
        targetPkg?.let { sendRespCmd(it, resp) }
    }

    /**
     * Serializes the response into a fresh bundle, passes it through AuthUtils.insertToken and
     * sends it to targetPkg via BSCmdSenderV1. An empty package name sends nothing and leaves
     * hasCallback false, so a later call can still send.
     */
    private fun sendRespCmd(targetPkg: String, resp: BaseRespCmd) {
        if (hasCallback) {
            Log.i(TAG, "has callback")
            return
        }
        if (targetPkg.isNotEmpty()) {
            val bundle = Bundle()
            resp.toBundle(bundle)
            AuthUtils.insertToken(bundle)
            val params = BSCmdSenderV1.Params()
            params.targetPkgName = targetPkg
            params.bundle = bundle
            BSCmdSenderV1.send(applicationContext, params)
            hasCallback = true
        }
    }
}
