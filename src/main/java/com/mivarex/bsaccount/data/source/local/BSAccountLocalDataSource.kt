/*
 * Keeps the login token on the device and records registered apps. The token is a LoginResult
 * stored as JSON in the account kept by BsAccount, and an in-memory copy is held as well.
 * storeAccessToken and getAccessToken both refresh that copy, logout clears it, and
 * getAccessTokenBackup reads storage only on its first call and returns the copy after that.
 * isAccessTokenExpired and hasAccessToken re-parse the stored JSON on each call and do not touch
 * the copy. App registration goes through RegAppDao, with writes run on the RxJava IO scheduler. A
 * single instance is shared through getInstance.
 */
package com.mivarex.bsaccount.data.source.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log

import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.data.AccessTokenCheckReq
import com.mivarex.bsaccount.data.AccessTokenRefreshReq
import com.mivarex.bsaccount.data.AccessTokenRefreshResp
import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.AuthTokenResp
import com.mivarex.bsaccount.data.BindAndLoginReq
import com.mivarex.bsaccount.data.BindListResp
import com.mivarex.bsaccount.data.BindThirdResp
import com.mivarex.bsaccount.data.BindXmWhenBothLoggedInReq
import com.mivarex.bsaccount.data.CheckNameReq
import com.mivarex.bsaccount.data.CheckXmBoundReq
import com.mivarex.bsaccount.data.CheckXmBoundResp
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.LoginViaThirdPartyResp
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.data.RealNameReq
import com.mivarex.bsaccount.data.RealNameResp
import com.mivarex.bsaccount.data.RegApp
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.UserProfile
import com.mivarex.bsaccount.data.UserProfileWithBind
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeLogoutReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.VerificationCodeResp
import com.mivarex.bsaccount.data.VerificationCodeValidateReq
import com.mivarex.bsaccount.data.XmBindSharkReq
import com.mivarex.bsaccount.data.datasource.BSAccountDataSource
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.database.dao.RegAppDao
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class BSAccountLocalDataSource private constructor(val context: Context, val mRegAppDao: RegAppDao) : BSAccountDataSource {

    /**
     * Set by storeAccessToken and getAccessToken, and set to null by logout and by any failed read
     * in getAccessToken.
     */
    private var mAccessTokenBackup: LoginResult? = null //cached copy of the token stored in the account
    /**
     * Stays false until the first getAccessTokenBackup call. After that, the cache changes only
     * through this class's own writes, not through direct reads of storage.
     */
    private var mTokenBackupInitialized: Boolean = false
    companion object {

        var TAG = "BSALocalDS"
            private set
        /**
         * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
         * published instance.
         */
        @Volatile
        private var instance: BSAccountLocalDataSource? = null
        /**
         * Only the first caller's context and regAppDao are kept. Once an instance exists, the
         * arguments of later calls are ignored.
         */
        fun getInstance(context: Context, regAppDao: RegAppDao) =
                instance ?: synchronized(this) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each building an instance.
                    instance ?: BSAccountLocalDataSource(context, regAppDao).also { instance = it }
                }
    }

    override fun loginViaThird(req: LoginViaThirdPartyReq): Observable<ServerResponse<LoginViaThirdPartyResp>> {
        TODO("not implemented")
    }

    override fun bindAndLoginShark(req: BindAndLoginReq): Observable<ServerResponse<LoginResult>> {
        TODO("not implemented")
    }

    override fun requestVerificationCode(req: VerificationCodeReq): Observable<ServerResponse<VerificationCodeResp>> {
        TODO("not implemented")
    }

    override fun loginByVerificationCode(req: VerificationCodeLoginReq): Observable<ServerResponse<LoginResult>> {
        TODO("not implemented")
    }

    override fun getLogoutCode(sharkId: String?, sharkToken: String?): Observable<ServerResponse<VerificationCodeResp>> {
        TODO("not implemented")
    }

    override fun logoutOnService(req: VerificationCodeLogoutReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun checkAccessToken(req: AccessTokenCheckReq): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun refreshAccessToken(req: AccessTokenRefreshReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AccessTokenRefreshResp>> {
        TODO("not implemented")
    }

    override fun reqAuthToken(req: AuthTokenReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AuthTokenResp>> {
        TODO("not implemented")
    }

    override fun storeAccessToken(resp: LoginResult): Boolean {
        Log.i(TAG,"storeAccessToken")
        // The cache is updated before the write, so it holds resp even when addBsAccount returns
        // false.
        mAccessTokenBackup = resp
        // The uid becomes the account key and the whole LoginResult, serialized as JSON, is the
        // stored secret. A null profile throws NullPointerException here, after the cache was
        // already set.
        return BsAccount(context).getInstance().addBsAccount(resp.profile!!.uid, Gson().toJson(resp))
    }

    override fun getAccessToken(): LoginResult? {
        Log.i(TAG,"getAccessToken")
        // A null account means nothing is stored, so the cache is cleared and null returned.
        val account = BsAccount(context).getInstance().getBsAccount()
        if (account != null) {
            // getPwd gives back the JSON that storeAccessToken saved with addBsAccount.
            var tokenJson = BsAccount(context).getInstance().getPwd(account)
            try {
                // Malformed JSON throws JsonSyntaxException, caught below. In that case the token
                // counts as absent and the cache is cleared.
                mAccessTokenBackup = Gson().fromJson<LoginResult>(tokenJson, LoginResult::class.java)
                return mAccessTokenBackup
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                mAccessTokenBackup = null
                return null
            }

        } else {
            mAccessTokenBackup = null
            return null
        }
    }

    override fun invalidateAccessToken(): Boolean {
        TODO("not implemented")
    }

    override fun isAccessTokenExpired(): Boolean {
        // Reads storage directly, not the cache. A missing or unparsable token reports false, the
        // same answer as a valid one, so hasAccessToken is needed to tell the two apart.
        val account = BsAccount(context).getInstance().getBsAccount()
        if (account != null) {
            var tokenJson = BsAccount(context).getInstance().getPwd(account)
            var profile:LoginResult? = null
            try {
                profile = Gson().fromJson<LoginResult>(tokenJson, LoginResult::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                profile = null
            }
            // For example, with expires = 5000 and a current time of 5000, the test 5000 <= 5000
            // gives true, so a token counts as expired at its exact expiry instant.
            return if (profile != null) {
                // expires is epoch milliseconds: the token is expired once that time has passed.
                profile.expires <= System.currentTimeMillis()
            } else {
                false
            }
        }else{
            return false
        }
    }

    /**
     * True only when the stored JSON parses to a non-null LoginResult. Expiry is not checked here,
     * and the cache is not touched.
     */
    override fun hasAccessToken(): Boolean {
        val account = BsAccount(context).getInstance().getBsAccount()
        if (account != null) {
            var tokenJson = BsAccount(context).getInstance().getPwd(account)
            var profile:LoginResult? = null
            try {
                profile = Gson().fromJson<LoginResult>(tokenJson, LoginResult::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                profile = null
            }
            return if (profile != null) {
                true
            } else {
                false
            }
        }else{
            return false
        }
    }

    override fun isLoggedIn(): Boolean {
        TODO("not implemented")
    }

    /**
     * The insert runs on Schedulers.io() and this method returns before it finishes. The
     * Disposable is dropped, which is why CheckResult is suppressed, and errors only reach
     * printStackTrace.
     */
    @SuppressLint("CheckResult")
    override fun regApp(app: RegApp) {
        Observable.create<Any> { emitter ->
            mRegAppDao.insert(app)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
                .subscribe({}, Throwable::printStackTrace)
    }

    @SuppressLint("CheckResult")
    override fun unregApp(app: RegApp) {
        // Works like regApp, but removes the entry. Callers get no signal of when the removal is
        // done or whether it failed.
        Observable.create<Any> { emitter ->
            mRegAppDao.remove(app)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
                .subscribe({}, Throwable::printStackTrace)
    }

    override fun queryRegApps(): Observable<List<RegApp>> {
        // Returns the DAO's Observable as it is, with no scheduler applied here, so the subscriber
        // picks the thread.
        return mRegAppDao.queryRegApps()
    }

    override fun logout(): Observable<Boolean> {
        // Nothing runs until subscription. Each subscription clears the stored account, sends the
        // logout broadcast, clears the cache and emits the result of clearAccount once.
        return Observable.create<Boolean> { emitter ->
            val ret = BsAccount(context).getInstance().clearAccount()
            val intent = Intent()
            intent.action = Constants.BROADCAST_ACTION_LOGOUT
            // Lets receivers in apps that are in the background also get the broadcast.
            intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND)
            // The broadcast is sent whether clearAccount succeeded or not. ret only reports that
            // outcome to the subscriber.
            context.sendBroadcast(intent)
            Log.i(TAG,"logout: "+ret)
            mAccessTokenBackup = null
            emitter.onNext(ret)
            emitter.onComplete()
        }

    }

    override fun getProfile(req: InformationReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<UserProfile>> {
        TODO("not implemented")
    }

    override fun checkName(req: CheckNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun updateProfile(req: ModifyProfileReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        TODO("not implemented")
    }

    override fun updateAvatar(file: File, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        TODO("not implemented")
    }

    override fun checkXmBound(req: CheckXmBoundReq): Observable<ServerResponse<CheckXmBoundResp>> {
        TODO("not implemented")
    }

    override fun bindXmWithShark(req: XmBindSharkReq): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun bindThird(req: LoginViaThirdPartyReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindThirdResp>> {
        TODO("not implemented")
    }

    override fun getSharkProfile(req: InformationReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfileWithBind>> {
        TODO("not implemented")
    }

    override fun bindXmWhenBothLoggedIn(req: BindXmWhenBothLoggedInReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun getPhoneValidateCode(req: VerificationCodeValidateReq): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun getAccountBindList(sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindListResp>> {
        TODO("not implemented")
    }

    /**
     * The flag is set before the read, so storage is consulted only once. If that first read finds
     * nothing, later calls keep returning null until storeAccessToken or getAccessToken fills the
     * cache.
     */
    override fun getAccessTokenBackup(): LoginResult? {
        Log.i(TAG,"getAccessTokenBackup")
        if(!mTokenBackupInitialized){
            mTokenBackupInitialized = true
            Log.i(TAG,"getAccessTokenBackup initialize first")
            return getAccessToken()
        }
        return mAccessTokenBackup
    }

    override fun realNameVerify(req: RealNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<RealNameResp>> {
        TODO("not implemented")
    }
}
