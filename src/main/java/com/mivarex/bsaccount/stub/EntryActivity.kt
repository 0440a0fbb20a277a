/*
 * Handles requests from other apps to this account service. The nested receiver handles two kinds
 * of broadcast: a logout request clears the account off the main thread and logs an analytics
 * event, and any other broadcast registers the calling app once its checksum matches. The activity
 * path works in order: preLogin copies the request extras into inherited fields, the base class
 * logs in, and handleReqCmd either authorizes directly through the presenter or hands the extras
 * to OAuthActivity. Replies go back to the requesting package through sendRespCmd, and hasCallback
 * limits each activity instance to one reply.
 */
package com.mivarex.bsaccount.stub

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.AuthUtils
import com.mivarex.bsaccount.data.RegApp
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.ui.AutoLoginActivity
import com.mivarex.bsaccount.ui.OAuthActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import org.json.JSONObject

class EntryActivity : AutoLoginActivity() {

  class EntryReceiver : BroadcastReceiver() {

    private val TAG = "EntryReceiver"
    lateinit var context: Context
    private var sdkVersion: Int = 0
    lateinit var content: String
    private var supportContentType: Long = 0L
    private var appPackage: String = ""

    @SuppressLint("CheckResult")
    override fun onReceive(context: Context?, intent: Intent?) {
      LogUtils.i(TAG, "onReceive")
      if (context == null || intent == null) {
        return
      }
      // Logout runs on the io scheduler with no observeOn, so both consumers run off the main
      // thread. The package and account are read before logout, so the event still carries the
      // account that was logged out.
      if ("com.mivarex.bsaccount.Intent.ACTION_REQ_LOGOUT" == intent.action) {
        val accountRepository = Injection.provideAccountRepository(context)
        val token = accountRepository.getAccessToken()
        val from = intent.getStringExtra("from") ?: ""
        val account = token?.sharkId ?: ""
        accountRepository.logout()
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
              Log.i(TAG, "logout res: $it")
              try {
                val json = JSONObject()
                json.put("package", from)
                json.put("account", account)
                BsEventAgent.getInstance(context).onEvent(1610001L, json.toString())
              }catch (ex: Exception){
                ex.printStackTrace()
              }
            }, Consumer {
              it.printStackTrace()
            })
      }else{
        handleMsg(context, intent)
      }
    }

    /**
     * Fields are overwritten on each broadcast. If the content or package extra is missing, the
     * method returns before registering anything, and content may be left unassigned.
     */
    private fun handleMsg(context: Context, intent: Intent) {
      LogUtils.i(TAG, "handleMsg")
      this.context = context
      content = intent.getStringExtra("_bsa_cmd_content") ?: return
      supportContentType = intent.getLongExtra("_bsa_cmd_support_content_type", 0)
      sdkVersion = intent.getIntExtra("_bsa_cmd_sdkVersion", 0)
      appPackage = intent.getStringExtra("_bsa_cmd_appPackage") ?: return

      if (TextUtils.isEmpty(appPackage)) {
        return
      }
      val checksum = intent.getByteArrayExtra("_bsa_cmd_checksum")
      // The checksum is regenerated from content, sdkVersion and appPackage and compared with the
      // sent bytes. Any mismatch, or any missing input, drops the request without a log of the
      // request.
      if (!checkSumConsistent(checksum, ChecksumGenerator.gen(content, sdkVersion, appPackage))) {
        return
      }

      val stringBuilder = StringBuilder("handle app registeration: ")
          .append(appPackage).append(", sdkVer=").append(sdkVersion)

      stringBuilder.append(content)
      val uri = Uri.parse(content)
      val appId = uri.getQueryParameter("appid") ?: ""
      val repo = Injection.provideAccountRepository(context)
      repo.regApp(RegApp(appId, appPackage))
      Log.i(TAG, stringBuilder.toString())
    }

    /**
     * Returns false if either array is null or empty, or if the lengths differ. Otherwise bytes
     * are compared one by one: [1,2] against [1,3] fails at index 1.
     */
    private fun checkSumConsistent(checksum: ByteArray?, generated: ByteArray?): Boolean {
      if (null == checksum || checksum.isEmpty() || null == generated || generated.isEmpty()) {
        Log.e(TAG, "checkSumConsistent fail, invalid arguments")
        return false
      }
      if (checksum.size != generated.size) {
        Log.e(TAG, "checkSumConsistent fail, length is different")
        return false
      }
      for (i in 0 until checksum.size) {
        if (checksum[i] != generated[i]) {
          return false
        }
      }
      return true
    }
  }

  val TAG: String = "EntryActivity"

  /**
   * When initIntent fails, the activity finishes itself and returns false.
   */
  override fun preLogin(intent: Intent): Boolean {
    LogUtils.i(TAG, "preLogin")
    if (initIntent(intent)) {
      return true
    }
    LogUtils.e(TAG, "Init failed")
    finish()
    return false
  }

  private var hasCallback = false

  override fun handleReqCmd(status: AutoLoginActivity.STATUS, intent: Intent) {
    Log.d(TAG, "postLogin, result = $status")
    // initIntent runs again on the intent passed in, which can differ from the one seen in
    // preLogin, and its result is ignored.
    initIntent(intent)
    if (status == AutoLoginActivity.STATUS.LOGIN_OK) {
      Log.i(TAG, "postLogin ok")
      //check reqCmd
      val bundle = intent.extras
      if (bundle != null) {
        val reqCmd = bundle.getInt("_bsapi_cmd_type")
        val state: String? = bundle.getString("_bsapi_authcmd_req_state")
        val scope: String? = bundle.getString("_bsapi_authcmd_req_scope")
        val skipConfirm = bundle.getBoolean("bsapi_authcmd_req_skip_confirm")
        LogUtils.d(TAG, "deal reqCmd, cmd = $reqCmd, authority = $authority")
        LogUtils.d(TAG, "state=$state, scope=${'$'}$scope")
        LogUtils.i(TAG, "appId=$appId")

        // With skip-confirm set, authorization happens without a screen. If appId or the redirect
        // URI is blank, only a warning is logged and the activity stays open.
        if(skipConfirm){
          Log.i(TAG, "auth skip confirm")
          val redirect_uri = bundle.getString("_bsapi_authcmd_req_redirect_uri") ?: ""
          if(!appId.isNullOrBlank() && !redirect_uri.isBlank()) {
            mPresenter.auth(appId!!, redirect_uri, state, scope)
          }else{
            Log.w(TAG, "no valid params")
          }
        }else {
          // The forwarded intent carries clientId and appPackage plus every original extra.
          // overridePendingTransition(0, 0) after finish suppresses the exit animation.
          val dispatchIntent = Intent(this, OAuthActivity::class.java)
          dispatchIntent.putExtra("clientId", appId)
          dispatchIntent.putExtra("appPackage", pkgName)
          dispatchIntent.putExtras(bundle)
          startActivity(dispatchIntent)
          finish()
          overridePendingTransition(0, 0)
        }
      } else {
        LogUtils.e(TAG, "empty bundle")
        finish()
      }
    } else if (status == AutoLoginActivity.STATUS.LOGIN_CANCEL) {
      LogUtils.i(TAG, "postLogin cancel")
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The flag is added before super.onCreate, so it is already on the intent while the base
    // class's onCreate runs.
    intent.putExtra("key_auto_login_wizard_exit", true)
    super.onCreate(savedInstanceState)
    Log.i(TAG, "onCreate")
  }

  override fun onDestroy() {
    super.onDestroy()
    Log.i(TAG, "onDestroy")
  }

  private fun initIntent(intent: Intent): Boolean {
    sdkVersion = intent.getIntExtra("_bsa_cmd_sdkVersion", 0)
    content = intent.getStringExtra("_bsa_cmd_content")
    bundle = intent.extras
    LogUtils.i(TAG, "initIntent, sdkVer[$sdkVersion]")
    // A missing content extra fails the request and leaves the other fields unchanged.
    if (null == content) {
      return false
    }
    val uri = Uri.parse(content)
    this.uri = uri
    this.authority = uri.authority
    // A missing package extra makes the !! throw. The catch turns that into false, but uri,
    // authority and appId have already been overwritten by then.
    try {
      this.appId = uri.getQueryParameter("appid")
      pkgName = intent.getStringExtra("_bsa_cmd_appPackage")!!
      token = intent.getStringExtra("_bsa_cmd_token") ?: ""
    } catch (e: Exception) {
      LogUtils.e(TAG, "init: $e")
      return false
    }
    return true
  }

  override fun close() {
    overridePendingTransition(0, 0)
    finish()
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

  override fun toastLoggedIn() {
    ToastUtils.showShort(R.string.logged_in)
  }

  override fun onTokenExpired() {
    ToastUtils.showShort(R.string.token_expired)
  }

  override fun startAccountVerify() {
    showAccountVerifyPage()
  }

  private fun showAccountVerifyPage() {
    // With no stored account, the request fails at once with an error reply.
    val account = BsAccount(applicationContext).getInstance().getBsAccount()
    if (null == account) {
      onAuthError()
      return
    }
    // confirmCredentials is given this activity, so AccountManager can show its credential screen.
    // The callback moves on to beginLogin only when KEY_BOOLEAN_RESULT is true. Every exception,
    // and a false result, ends in onAuthError.
    val future = AccountManager.get(this.applicationContext)
        .confirmCredentials(account, null, this,
            AccountManagerCallback {
              try {
                val result = it!!.result
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                  beginLogin()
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
            }, null)
    if (null == future) {
      onAuthError()
    }
  }

  /**
   * The error reply is sent before close, while pkgName is still set.
   */
  private fun onAuthError() {
    sendErrMsg(-5)
    this.close()
  }

  override fun sendOkMsg(token: String, state: String?) {
    val resp = AuthCmd.Resp()
    resp.apply {
      errCode = 0
      this.token = token
      this.state = state
    }
    resp.toBundle(Bundle())
    sendRespCmd(pkgName, resp)
  }

  override fun sendErrMsg(err: Int) {
    val resp = AuthCmd.Resp()
    resp.apply {
      errCode = err
    }
    resp.toBundle(Bundle())
    sendRespCmd(pkgName, resp)
  }

  /**
   * Builds a fresh bundle from resp, adds the token through AuthUtils.insertToken, and sends it to
   * targetPackage. hasCallback is set only after a send. An empty targetPackage sends nothing and
   * leaves hasCallback false, so a later call can still reply.
   */
  private fun sendRespCmd(targetPackage: String, resp: BaseRespCmd) {
    if (hasCallback) {
      Log.i(TAG, "has callback")
      return
    }
    if (targetPackage.isNotEmpty()) {
      val outBundle = Bundle()
      resp.toBundle(outBundle)
      AuthUtils.insertToken(outBundle)
      val outParams = BSCmdSenderV1.Params()
      outParams.targetPkgName = targetPackage
      outParams.bundle = outBundle
      BSCmdSenderV1.send(applicationContext, outParams)
      hasCallback = true
    }
  }

  private fun checkToken(): Boolean {
    return true
  }
}
