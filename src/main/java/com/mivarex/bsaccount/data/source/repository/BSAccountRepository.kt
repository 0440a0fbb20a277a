/*
 * Combines a remote and a local account data source behind one BSAccountDataSource, handed out as
 * a process-wide singleton. Most methods forward straight to one source. Network requests go to
 * the remote source and return Observables of ServerResponse, while token storage, app
 * registration and logout go to the local source. reqAuthToken, getProfile and getSharkProfile
 * wrap the remote request in Observable.create. When the server answers code 3001, they refresh
 * the access token once with the stored refresh token, persist the new token through
 * storeAccessToken and repeat the request with it, reporting the outcome only through the outer
 * subscriber.
 */
package com.mivarex.bsaccount.data.source.repository

import android.util.Log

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
import com.mivarex.bsaccount.data.LoginCountConfig
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.LoginViaThirdPartyReq
import com.mivarex.bsaccount.data.LoginViaThirdPartyResp
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.data.QuickPhoneReq
import com.mivarex.bsaccount.data.RealNameReq
import com.mivarex.bsaccount.data.RealNameResp
import com.mivarex.bsaccount.data.RegApp
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.UnbindThirdReq
import com.mivarex.bsaccount.data.UserProfile
import com.mivarex.bsaccount.data.UserProfileWithBind
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeLogoutReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.VerificationCodeResp
import com.mivarex.bsaccount.data.VerificationCodeValidateReq
import com.mivarex.bsaccount.data.XmBindSharkReq
import com.mivarex.bsaccount.data.datasource.BSAccountDataSource
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.NetworkException
import com.mivarex.bsaccount.data.source.WebServiceException
import com.mivarex.bsaccount.data.source.local.BSAccountLocalDataSource
import com.mivarex.bsaccount.data.source.remote.BSAccountRemoteDateSource

import io.reactivex.Observable

import java.io.File

/**
 * Repository over the two sources; the constructor is private, so instances come only from
 * getInstance in the companion object.
 */
class BSAccountRepository private constructor(remoteDateSource: BSAccountRemoteDateSource,
                                              localDataSource: BSAccountLocalDataSource) : BSAccountDataSource {

    /**
     * Local store for the token profile, its backup, registered apps and logout; private, so other
     * code reaches it only through the forwarding methods below.
     */
    private val mLocalDataSource: BSAccountLocalDataSource = localDataSource

    /**
     * Internal rather than private, so code in the same module can call the remote source
     * directly, which skips the refresh-and-retry wrappers in this class.
     */
    internal val mRemoteDataSource: BSAccountRemoteDateSource = remoteDateSource

    /**
     * Not an override, like the two quick-phone methods below, so these are reachable through this
     * class but not through BSAccountDataSource. This one is a suspend call, so it must run in a
     * coroutine; the response is returned unchanged.
     */
    suspend fun loginCountConfig(): ServerResponse<LoginCountConfig> = mRemoteDataSource.loginCountConfig()

    /**
     * Forwarded as is; the returned LoginResult is not stored here, so a caller that wants it kept
     * passes it to storeAccessToken.
     */
    fun loginByQuickPhone(req: QuickPhoneReq): Observable<ServerResponse<LoginResult>> = mRemoteDataSource.loginByQuickPhone(req)

    fun bindSharkByQuickPhone(req: QuickPhoneReq): Observable<ServerResponse<LoginResult>> = mRemoteDataSource.bindSharkByQuickPhone(req)

    override fun loginViaThird(req: LoginViaThirdPartyReq): Observable<ServerResponse<LoginViaThirdPartyResp>> {
        return mRemoteDataSource.loginViaThird(req)
    }

    override fun bindAndLoginShark(req: BindAndLoginReq): Observable<ServerResponse<LoginResult>> {
        return mRemoteDataSource.bindAndLoginShark(req)
    }

    override fun requestVerificationCode(req: VerificationCodeReq): Observable<ServerResponse<VerificationCodeResp>> {
        return mRemoteDataSource.requestVerificationCode(req)
    }

    /**
     * As with the other login calls here, the result is forwarded without being written to the
     * local source.
     */
    override fun loginByVerificationCode(req: VerificationCodeLoginReq): Observable<ServerResponse<LoginResult>> {
        return mRemoteDataSource.loginByVerificationCode(req)
    }

    /**
     * The nullable shark id and token are passed through with no refresh or retry, unlike
     * getSharkProfile, so any token error is left to the caller.
     */
    override fun getLogoutCode(sharkId: String?, sharkToken: String?): Observable<ServerResponse<VerificationCodeResp>> {
        return mRemoteDataSource.getLogoutCode(sharkId, sharkToken)
    }

    override fun logoutOnService(req: VerificationCodeLogoutReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.logoutOnService(req, sharkId, sharkToken)
    }

    /**
     * Returns the server's answer without acting on it; nothing is stored or invalidated locally.
     */
    override fun checkAccessToken(req: AccessTokenCheckReq): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.checkAccessToken(req)
    }

    /**
     * Picks the remote overload by whether a current profile exists: with a profile, the
     * two-argument refresh; with null, the one-argument form. Unlike the retry paths below, the
     * result is not stored, so a caller that wants the new tokens kept stores them itself.
     */
    override fun refreshAccessToken(req: AccessTokenRefreshReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AccessTokenRefreshResp>> {
        return currentTokenProfile?.run {
            mRemoteDataSource.refreshAccessToken(req, currentTokenProfile)
        } ?: mRemoteDataSource.refreshAccessToken(req)
    }

    /**
     * Requests an auth token and, on code 3001, refreshes the access token once and repeats the
     * request with the refreshed profile.
     */
    override fun reqAuthToken(req: AuthTokenReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AuthTokenResp>> {
        // Observable.create defers the work, so the first request is issued anew for each
        // subscription. Every branch below ends in either one onNext followed by onComplete, or
        // one onError.
        return Observable.create { subscriber ->
            mRemoteDataSource.reqAuthToken(req, currentTokenProfile)
                    .subscribe({ authResp ->
                        when (authResp.code) {
                            // A first-try success is forwarded unchanged and the stored token is
                            // not touched.
                            0 -> {
                                subscriber.onNext(authResp)
                                subscriber.onComplete()
                            }
                            // Only this code leads to a refresh. A refresh needs a non-null
                            // profile with a non-blank refresh token; otherwise the subscriber
                            // gets AccessTokenInvalidException.
                            3001 -> {
                                if (currentTokenProfile != null && currentTokenProfile.refreshToken.isNotBlank()) {
                                    // This is the only refresh per subscription. A second 3001 on
                                    // the retried request is reported as an error rather than
                                    // refreshed again.
                                    mRemoteDataSource.refreshAccessToken(AccessTokenRefreshReq(
                                            currentTokenProfile.refreshToken), currentTokenProfile)
                                            .subscribe({ refreshResp ->
                                                when (refreshResp.code) {
                                                    0 -> {
                                                        Log.i(TAG, "refresh token done")

                                                        // The new profile takes id, tokens and expiry from
                                                        // the refresh response but keeps
                                                        // currentTokenProfile.profile, and the fifth
                                                        // argument is false. It is stored before the retry,
                                                        // so the refreshed tokens stay saved even if the
                                                        // retry fails.
                                                        val latestTokenProfile = LoginResult(
                                                                refreshResp.data.sharkID,
                                                                refreshResp.data.accessToken,
                                                                refreshResp.data.refreshToken,
                                                                refreshResp.data.expires,
                                                                false,
                                                                currentTokenProfile.profile
                                                        )

                                                        // update access token
                                                        storeAccessToken(latestTokenProfile)

                                                        // Retries with a new AuthTokenReq copied from the
                                                        // original's clientID, redirectUri, state and scope,
                                                        // sent with the refreshed profile. For example, if
                                                        // the first call gives 3001, the refresh gives 0 and
                                                        // the retry gives 0, the subscriber receives the
                                                        // retry's response. If the retry gives 3001 again,
                                                        // it ends in WebServiceException carrying code=3001
                                                        // and the message.
                                                        mRemoteDataSource.reqAuthToken(AuthTokenReq(req.clientID, req.redirectUri,
                                                                req.state, req.scope), latestTokenProfile)
                                                                .subscribe({ resp ->
                                                                    if (resp.code != 0) {
                                                                        subscriber.onError(WebServiceException("refresh token failed, code=${resp.code}, msg=${resp.message}"))
                                                                    } else {
                                                                        subscriber.onNext(resp)
                                                                        subscriber.onComplete()
                                                                    }
                                                                }, { err ->
                                                                    err.printStackTrace()
                                                                    // A transport failure on the retry becomes
                                                                    // NetworkException; the original throwable is only
                                                                    // printed.
                                                                    subscriber.onError(NetworkException())
                                                                })

                                                    }
                                                    // When the refresh itself answers this code, the
                                                    // subscriber gets AccessTokenInvalidException and
                                                    // the stored token is left as it was.
                                                    3011 -> {
                                                        Log.w(TAG, "refresh token failed, notify user re-login")
                                                        subscriber.onError(AccessTokenInvalidException())
                                                    }
                                                    else ->
                                                        subscriber.onError(WebServiceException("refresh token failed, code=${refreshResp.code}, msg=${refreshResp.message}"))
                                                }
                                            }, { err ->
                                                err.printStackTrace()
                                                // A transport error during the refresh is reported
                                                // as AccessTokenInvalidException, not as
                                                // NetworkException like the other transport errors
                                                // in this method.
                                                subscriber.onError(AccessTokenInvalidException())
                                            })
                                } else {
                                    Log.w(TAG, "no valid refresh token, notify user re-login")
                                    subscriber.onError(AccessTokenInvalidException())
                                }
                            }
                            else -> {
                                // Any other first-response code ends as WebServiceException here,
                                // including 3011; getProfile and getSharkProfile instead map a
                                // first-response 3011 to AccessTokenInvalidException.
                                subscriber.onError(WebServiceException("auth failed, code=${authResp.code}, msg=${authResp.message}"))
                            }
                        }
                    }, { err ->
                        err.printStackTrace()
                        subscriber.onError(NetworkException())
                    })
        }

    }

    /**
     * Returns the local source's success flag; the retry paths in this class ignore it, so a
     * failed write there does not stop the retried request.
     */
    override fun storeAccessToken(resp: LoginResult): Boolean {
        return mLocalDataSource.storeAccessToken(resp)
    }

    /**
     * Current token profile, or null when the local source has none; getSharkProfile reads it
     * once, at call time.
     */
    override fun getAccessToken(): LoginResult? {
        return mLocalDataSource.getAccessToken()
    }

    override fun invalidateAccessToken(): Boolean {
        return mLocalDataSource.invalidateAccessToken()
    }

    override fun hasAccessToken(): Boolean {
        return mLocalDataSource.hasAccessToken()
    }

    override fun isAccessTokenExpired(): Boolean {
        return mLocalDataSource.isAccessTokenExpired()
    }

    /**
     * Short-circuits, so expiry is checked only when a token exists. No token gives false, and a
     * stored but expired token also gives false.
     */
    override fun isLoggedIn(): Boolean {
        return hasAccessToken() && !isAccessTokenExpired()
    }

    override fun regApp(app: RegApp) {
        mLocalDataSource.regApp(app)
    }

    override fun unregApp(app: RegApp) {
        mLocalDataSource.unregApp(app)
    }

    /**
     * The registered apps come from the local source as an Observable list. regApp and unregApp
     * return nothing, so callers see the updated list only by querying again.
     */
    override fun queryRegApps(): Observable<List<RegApp>> {
        return mLocalDataSource.queryRegApps()
    }

    /**
     * Logs out locally only; the server-side logout is logoutOnService.
     */
    override fun logout(): Observable<Boolean> {
        return mLocalDataSource.logout()
    }

    /**
     * Same refresh-and-retry flow as reqAuthToken, with two differences. A first-response 3011
     * fails at once with AccessTokenInvalidException. After a successful retry, the stored token
     * is rewritten with the fetched UserProfile as its profile, which a first-try success does not
     * do.
     */
    @Suppress("NAME_SHADOWING")
    override fun getProfile(req: InformationReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<UserProfile>> {
        return Observable.create { subscriber ->
            mRemoteDataSource.getProfile(req, currentTokenProfile)
                    .subscribe({ authResp ->
                        when (authResp.code) {
                            0 -> {
                                subscriber.onNext(authResp)
                                subscriber.onComplete()
                            }
                            3001 -> {
                                if (currentTokenProfile != null && currentTokenProfile.refreshToken.isNotBlank()) {
                                    mRemoteDataSource.refreshAccessToken(AccessTokenRefreshReq(
                                            currentTokenProfile.refreshToken), currentTokenProfile)
                                            .subscribe({ refreshResp ->
                                                when (refreshResp.code) {
                                                    0 -> {
                                                        Log.i(TAG, "getProfile -> refresh token done")

                                                        val latestTokenProfile = LoginResult(
                                                                refreshResp.data.sharkID,
                                                                refreshResp.data.accessToken,
                                                                refreshResp.data.refreshToken,
                                                                refreshResp.data.expires,
                                                                false,
                                                                currentTokenProfile.profile
                                                        )

                                                        // update access token
                                                        storeAccessToken(latestTokenProfile)

                                                        // Repeats the request with the original req and the
                                                        // refreshed profile.
                                                        mRemoteDataSource.getProfile(req, latestTokenProfile)
                                                                .subscribe({ resp ->
                                                                    if (resp.code != 0) {
                                                                        subscriber.onError(WebServiceException("refresh token failed, code=${resp.code}, msg=${resp.message}"))
                                                                    } else {
                                                                        // update store profile
                                                                        storeAccessToken(LoginResult(latestTokenProfile.sharkId, latestTokenProfile.accessToken, latestTokenProfile.refreshToken,
                                                                                latestTokenProfile.expires, false, resp.data))

                                                                        // Emission comes after the second storeAccessToken,
                                                                        // so a subscriber that then calls getAccessToken
                                                                        // sees both the new tokens and the fetched profile.
                                                                        subscriber.onNext(resp)
                                                                        subscriber.onComplete()
                                                                    }
                                                                }, { err ->
                                                                    err.printStackTrace()
                                                                    // A transport failure on the retry becomes
                                                                    // NetworkException, while the refreshed tokens
                                                                    // stored above are kept.
                                                                    subscriber.onError(NetworkException())
                                                                })

                                                    }
                                                    3011 -> {
                                                        Log.w(TAG, "getProfile -> refresh token failed, notify user re-login")
                                                        subscriber.onError(AccessTokenInvalidException())
                                                    }
                                                    else ->
                                                        subscriber.onError(WebServiceException("refresh token failed, code=${refreshResp.code}, msg=${refreshResp.message}"))
                                                }
                                            }, { err ->
                                                err.printStackTrace()
                                                // A transport error during the refresh maps to
                                                // AccessTokenInvalidException, as in reqAuthToken.
                                                subscriber.onError(AccessTokenInvalidException())
                                            })
                                } else {
                                    Log.w(TAG, "getProfile -> no valid refresh token, notify user re-login")
                                    subscriber.onError(AccessTokenInvalidException())
                                }
                            }
                            // A first-response 3011 gets no refresh attempt and fails straight
                            // away.
                            3011 -> {
                                Log.w(TAG, "getProfile -> refresh token failed, notify user re-login")
                                subscriber.onError(AccessTokenInvalidException())
                            }
                            else -> {
                                subscriber.onError(WebServiceException("\"auth failed, code=${authResp.code}, msg=${authResp.message}\")"))
                            }
                        }
                    }, { err ->
                        err.printStackTrace()
                        subscriber.onError(NetworkException())
                    })
        }

    }

    /**
     * Profile edits take the shark id and token directly and are forwarded without refresh
     * handling, so a token error is left to the caller.
     */
    override fun checkName(req: CheckNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.checkName(req, sharkId, sharkToken)
    }

    override fun updateProfile(req: ModifyProfileReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        return mRemoteDataSource.updateProfile(req, sharkId, sharkToken)
    }

    override fun updateAvatar(file: File, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        return mRemoteDataSource.updateAvatar(file, sharkId, sharkToken)
    }

    override fun checkXmBound(req: CheckXmBoundReq): Observable<ServerResponse<CheckXmBoundResp>> {
        return mRemoteDataSource.checkXmBound(req)
    }

    override fun bindXmWithShark(req: XmBindSharkReq): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.bindXmWithShark(req)
    }

    override fun bindThird(req: LoginViaThirdPartyReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindThirdResp>> {
        return mRemoteDataSource.bindThird(req, sharkId, sharkToken)
    }

    /**
     * Variant of the retry flow in which the request carries an explicit shark id and token
     * instead of a LoginResult. The refresh uses the locally stored profile, not those arguments.
     */
    override fun getSharkProfile(req: InformationReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfileWithBind>> {
        // Read when the method is called, not on subscription. A token stored between this call
        // and subscribe is therefore not used for the refresh.
        val tokenProfile = getAccessToken()
        return Observable.create { subscriber ->
            mRemoteDataSource.getSharkProfile(req, sharkId, sharkToken)
                    .subscribe({ authResp ->
                        when (authResp.code) {
                            0 -> {
                                subscriber.onNext(authResp)
                                subscriber.onComplete()
                            }
                            3001 -> {
                                // If nothing is stored or the stored refresh token is blank, 3001
                                // ends in AccessTokenInvalidException, even when the caller passed
                                // a non-null sharkId and sharkToken.
                                if (tokenProfile != null && tokenProfile.refreshToken.isNotBlank()) {
                                    mRemoteDataSource.refreshAccessToken(AccessTokenRefreshReq(
                                            tokenProfile.refreshToken), tokenProfile)
                                            .subscribe({ refreshResp ->
                                                when (refreshResp.code) {
                                                    0 -> {
                                                        Log.i(TAG, "getSharkProfile -> refresh token done")

                                                        val latestTokenProfile = LoginResult(
                                                                refreshResp.data.sharkID,
                                                                refreshResp.data.accessToken,
                                                                refreshResp.data.refreshToken,
                                                                refreshResp.data.expires,
                                                                false,
                                                                tokenProfile.profile
                                                        )

                                                        // update access token
                                                        storeAccessToken(latestTokenProfile)

                                                        // The retry uses the id and access token from the
                                                        // refresh response in place of the sharkId and
                                                        // sharkToken the caller passed.
                                                        mRemoteDataSource.getSharkProfile(req, refreshResp.data.sharkID, refreshResp.data.accessToken)
                                                                .subscribe({ resp ->
                                                                    if (resp.code != 0) {
                                                                        subscriber.onError(WebServiceException("refresh token failed, code=${resp.code}, msg=${resp.message}"))
                                                                    } else {
                                                                        // update store profile
                                                                        storeAccessToken(LoginResult(latestTokenProfile.sharkId, latestTokenProfile.accessToken, latestTokenProfile.refreshToken,
                                                                                latestTokenProfile.expires, false, UserProfile(resp.data.uid, resp.data.sharkID, resp.data.phoneNum,
                                                                                resp.data.countryCode, resp.data.nickName, resp.data.avatar, resp.data.birthday, resp.data.gender,
                                                                                resp.data.address)))

                                                                        // Before emitting, the stored profile is rebuilt as
                                                                        // a UserProfile from the response's uid, sharkID,
                                                                        // phone number, country code, nickname, avatar,
                                                                        // birthday, gender and address. Only these fields
                                                                        // are copied into the stored token.
                                                                        subscriber.onNext(resp)
                                                                        subscriber.onComplete()
                                                                    }
                                                                }, { err ->
                                                                    err.printStackTrace()
                                                                    subscriber.onError(NetworkException())
                                                                })

                                                    }
                                                    3011 -> {
                                                        Log.w(TAG, "getSharkProfile -> refresh token failed, notify user re-login")
                                                        subscriber.onError(AccessTokenInvalidException())
                                                    }
                                                    else ->
                                                        subscriber.onError(WebServiceException("refresh token failed, code=${refreshResp.code}, msg=${refreshResp.message}"))
                                                }
                                            }, { err ->
                                                err.printStackTrace()
                                                // A transport error during the refresh again maps to
                                                // AccessTokenInvalidException, while transport
                                                // errors on either profile request map to
                                                // NetworkException.
                                                subscriber.onError(AccessTokenInvalidException())
                                            })
                                } else {
                                    Log.w(TAG, "getSharkProfile -> no valid refresh token, notify user re-login")
                                    subscriber.onError(AccessTokenInvalidException())
                                }
                            }
                            // As in getProfile, a first-response 3011 fails without a refresh.
                            3011 -> {
                                Log.w(TAG, "getSharkProfile -> get shark profile failed, notify user re-login")
                                subscriber.onError(AccessTokenInvalidException())
                            }
                            else -> {
                                subscriber.onError(WebServiceException("\"auth failed, code=${authResp.code}, msg=${authResp.message}\")"))
                            }
                        }
                    }, { err ->
                        err.printStackTrace()
                        subscriber.onError(NetworkException())
                    })
        }

    }

    override fun bindXmWhenBothLoggedIn(req: BindXmWhenBothLoggedInReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.bindXmWhenBothLoggedIn(req, sharkId, sharkToken)
    }

    override fun getPhoneValidateCode(req: VerificationCodeValidateReq): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.getPhoneValidateCode(req)
    }

    /**
     * Not an override, so it is callable on this class but not through BSAccountDataSource; it is
     * forwarded with no refresh handling.
     */
    fun unbindThird(req: UnbindThirdReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        return mRemoteDataSource.unbindThird(req, sharkId, sharkToken)
    }

    override fun getAccountBindList(sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindListResp>> {
        return mRemoteDataSource.getAccountBindList(sharkId, sharkToken)
    }

    /**
     * Reads the local source's backup token profile, which is separate from getAccessToken; it may
     * be null.
     */
    override fun getAccessTokenBackup(): LoginResult? {
        return mLocalDataSource.getAccessTokenBackup()
    }

    override fun realNameVerify(req: RealNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<RealNameResp>> {
        return mRemoteDataSource.realNameVerify(req, sharkId, sharkToken)
    }

    /**
     * Holds the single repository and the log tag used by the retry paths.
     */
    companion object {
        const val TAG = "BSAccountRepository"
        /**
         * Volatile, so a thread that reads instance outside the lock sees a fully constructed
         * repository.
         */
        @Volatile
        private var instance: BSAccountRepository? = null

        /**
         * Double-checked locking. The outer check skips the lock once the repository exists, and
         * the inner check inside synchronized stops two racing threads from each building one.
         * Only the first call's sources are used, and the arguments of later calls are ignored.
         */
        fun getInstance(remoteDateSource: BSAccountRemoteDateSource, localDataSource: BSAccountLocalDataSource) =
                instance ?: synchronized(this) {
                    instance ?: BSAccountRepository(remoteDateSource, localDataSource).also { instance = it }
                }
    }


}
