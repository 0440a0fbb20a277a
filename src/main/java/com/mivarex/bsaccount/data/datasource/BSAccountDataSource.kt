/*
 * Declares the account operations that callers use without knowing how they are carried out.
 * Remote operations return RxJava Observables, mostly wrapping a ServerResponse whose payload type
 * states what each call yields, with Unit where only the outcome matters. Calls that act on an
 * existing account take a nullable sharkId and sharkToken pair, while code requests and login
 * calls take only their request object. The access-token methods are synchronous and return plain
 * Booleans or a nullable LoginResult, so the held token can be checked or read without
 * subscribing.
 */
package com.mivarex.bsaccount.data.datasource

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

import io.reactivex.Observable

import java.io.File

interface BSAccountDataSource {
    /**
     * Registered apps arrive as one list through an Observable, while regApp and unregApp return
     * nothing, so callers get no confirmation from them.
     */
    fun queryRegApps(): Observable<List<RegApp>>
    fun regApp(app: RegApp)
    fun unregApp(app: RegApp)
    fun requestVerificationCode(req: VerificationCodeReq): Observable<ServerResponse<VerificationCodeResp>>
    fun loginByVerificationCode(req: VerificationCodeLoginReq): Observable<ServerResponse<LoginResult>>
    fun getPhoneValidateCode(req: VerificationCodeValidateReq): Observable<ServerResponse<Unit>>
    /**
     * Unlike the other remote calls, logout yields a bare Boolean rather than a ServerResponse.
     */
    fun logout(): Observable<Boolean>
    /**
     * Both profile updates yield the resulting UserProfile, and either credential may be passed as
     * null.
     */
    fun updateProfile(
            req: ModifyProfileReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<UserProfile>>
    fun updateAvatar(
            file: File,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<UserProfile>>
    fun isLoggedIn(): Boolean

    fun hasAccessToken(): Boolean
    fun storeAccessToken(resp: LoginResult): Boolean
    fun isAccessTokenExpired(): Boolean
    /**
     * Because the return type is nullable, callers must handle a null result before reading the
     * token.
     */
    fun getAccessToken(): LoginResult?
    fun getAccessTokenBackup(): LoginResult?
    fun invalidateAccessToken(): Boolean

    fun getLogoutCode(
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<VerificationCodeResp>>

    fun logoutOnService(
            req: VerificationCodeLogoutReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<Unit>>

    /**
     * currentTokenProfile defaults to null, and in Kotlin an override inherits this default and
     * cannot redeclare it, so every implementation receives null when callers omit the argument.
     */
    fun reqAuthToken(
            req: AuthTokenReq,
            currentTokenProfile: LoginResult? = null
    ): Observable<ServerResponse<AuthTokenResp>>

    /**
     * Uses the same null default for currentTokenProfile as reqAuthToken.
     */
    fun refreshAccessToken(
            req: AccessTokenRefreshReq,
            currentTokenProfile: LoginResult? = null
    ): Observable<ServerResponse<AccessTokenRefreshResp>>

    fun checkAccessToken(
            req: AccessTokenCheckReq
    ): Observable<ServerResponse<Unit>>

    fun checkName(
            req: CheckNameReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<Unit>>

    fun realNameVerify(
            req: RealNameReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<RealNameResp>>

    fun getAccountBindList(
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<BindListResp>>

    /**
     * Takes no credentials, whereas bindThird reuses the same LoginViaThirdPartyReq together with
     * the sharkId and sharkToken pair.
     */
    fun loginViaThird(req: LoginViaThirdPartyReq): Observable<ServerResponse<LoginViaThirdPartyResp>>

    fun bindAndLoginShark(
            req: BindAndLoginReq
    ): Observable<ServerResponse<LoginResult>>

    fun bindThird(
            req: LoginViaThirdPartyReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<BindThirdResp>>

    /**
     * Needs no credentials, unlike bindXmWhenBothLoggedIn, which also takes the sharkId and
     * sharkToken pair.
     */
    fun checkXmBound(
            req: CheckXmBoundReq
    ): Observable<ServerResponse<CheckXmBoundResp>>

    fun bindXmWhenBothLoggedIn(
            req: BindXmWhenBothLoggedInReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<Unit>>

    /**
     * Shares the null currentTokenProfile default with reqAuthToken and refreshAccessToken.
     */
    fun getProfile(
            req: InformationReq,
            currentTokenProfile: LoginResult? = null
    ): Observable<ServerResponse<UserProfile>>

    /**
     * Takes no separate credentials, because the XmBindSharkReq itself carries the phone number
     * and verification code.
     */
    fun bindXmWithShark(
            req: XmBindSharkReq
    ): Observable<ServerResponse<Unit>>

    /**
     * Takes the same InformationReq as getProfile but adds the credentials pair, and it yields a
     * UserProfileWithBind instead of a UserProfile.
     */
    fun getSharkProfile(
            req: InformationReq,
            sharkId: String?,
            sharkToken: String?
    ): Observable<ServerResponse<UserProfileWithBind>>
}
