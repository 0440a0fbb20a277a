/*
 * Exposes an Android account authenticator through a bound service. onCreate builds a
 * BsAuthenticator with the service as its context, and onBind hands that authenticator's binder to
 * the system, so onCreate has to run first. Adding an account returns an intent for
 * PrepareLoginActivity, and confirming credentials returns an intent for
 * BSAccountAuthenticatorActivity. Each intent carries the AccountAuthenticatorResponse so the
 * screen can report back to the caller. Token, label, feature and update requests return null, and
 * editProperties throws.
 */
package com.mivarex.bsaccount.data.source.local.am

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.ui.BSAccountAuthenticatorActivity

class BsAccountService : Service() {
    private var mAuthenticator: BsAuthenticator? = null
    private var mContext: Context? = null
    private val TAG = BsAccountService::class.java.name
    val ACCOUNT_NAME = "Account"
    override fun onCreate() {
        super.onCreate()
        mContext = this
        mAuthenticator = BsAuthenticator(mContext!!)
    }

    /**
     * Always uses the fixed name "Account" with the given type, so GetAccount("com.mivarex")
     * yields Account("Account", "com.mivarex").
     */
    fun GetAccount(accountType: String): Account {
        return Account(ACCOUNT_NAME, accountType)
    }

    class BsAuthenticator(val context: Context) : AbstractAccountAuthenticator(
        context
    ) {
        override fun editProperties(
            response: AccountAuthenticatorResponse?,
            accountType: String?
        ): Bundle? {
            throw UnsupportedOperationException()
        }

        override fun addAccount(
            response: AccountAuthenticatorResponse?,
            accountType: String?,
            authTokenType: String?,
            requiredFeatures: Array<String>?,
            options: Bundle?
        ): Bundle? {
            // No login happens here; the bundle holds only KEY_INTENT, and AccountManager starts
            // that screen for the caller.
            val intent = Intent(context, PrepareLoginActivity::class.java)
            intent.putExtra("authTokenType", authTokenType)
            // Options are merged after authTokenType, so an options entry with the key
            // "authTokenType" replaces the value set just above.
            if (options != null) {
                intent.putExtras(options)
            }
            // The screen needs this response object to send its result or error back through
            // AccountManager.
            intent.putExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response
            )
            val result = Bundle()
            result.putParcelable(AccountManager.KEY_INTENT, intent)
            return result
        }

        override fun confirmCredentials(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            options: Bundle?
        ): Bundle? {
            val intent = Intent(context, BSAccountAuthenticatorActivity::class.java)
            intent.putExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response
            )
            // The activity has to read the account and options under these companion keys.
            intent.putExtra(KEY_ACCOUNT, account)
            intent.putExtra(KEY_OPTIONS, options)
            val result = Bundle()
            result.putParcelable(AccountManager.KEY_INTENT, intent)
            return result
        }

        override fun getAuthToken(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            authTokenType: String?,
            options: Bundle?
        ): Bundle? {
            // getAuthToken, getAuthTokenLabel, hasFeatures and updateCredentials all return null
            // without using their arguments.
            return null
        }

        override fun getAuthTokenLabel(authTokenType: String?): String? {
            return null
        }

        override fun hasFeatures(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            features: Array<String>?
        ): Bundle? {
            return null
        }

        override fun updateCredentials(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            authTokenType: String?,
            options: Bundle?
        ): Bundle? {
            return null
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        // The !! relies on the service lifecycle running onCreate before onBind.
        return mAuthenticator!!.iBinder
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroyed")
    }

    companion object {
        @JvmField
        var KEY_ACCOUNT = "account"
        @JvmField
        var KEY_OPTIONS = "com.mivarex.bsaccount.options"
    }
}
