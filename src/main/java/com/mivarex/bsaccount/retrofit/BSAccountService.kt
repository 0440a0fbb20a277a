/*
 * Declares the account server's HTTP endpoints as Retrofit methods, and every one is a POST. Most
 * return an RxJava Observable of ServerResponse. The cancellation and login-count calls are
 * suspend functions that return ServerResponse directly. Calls made for a signed-in user pass
 * SharkID and SharkToken headers, and Retrofit leaves out a header whose value is null, so a
 * method can also be sent without a session. Each path starts with a slash, so Retrofit resolves
 * it from the root of the base URL the client is built with.
 */
package com.mivarex.bsaccount.retrofit

import com.mivarex.bsaccount.data.AccessTokenRefreshReq
import com.mivarex.bsaccount.data.AccessTokenRefreshResp
import com.mivarex.bsaccount.data.AuthTokenReq
import com.mivarex.bsaccount.data.AuthTokenResp
import com.mivarex.bsaccount.data.BindAndLoginReq
import com.mivarex.bsaccount.data.BindListResp
import com.mivarex.bsaccount.data.BindThirdResp
import com.mivarex.bsaccount.data.BindXmWhenBothLoggedInReq
import com.mivarex.bsaccount.data.CancelRiskResp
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
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.UserProfile
import com.mivarex.bsaccount.data.UnbindThirdReq
import com.mivarex.bsaccount.data.UserProfileWithBind
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeLogoutReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.VerificationCodeResp
import com.mivarex.bsaccount.data.VerificationCodeValidateReq
import com.mivarex.bsaccount.data.XmBindSharkReq
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Has no methods of its own and only holds the nested APIs interface and the base URL in its
 * companion.
 */
interface BSAccountService {

    interface APIs {

        /**
         * Both headers default to null, so Kotlin callers can request an auth code with or without
         * a session. Java callers do not see these defaults and must pass both values.
         */
        @POST("/api/auth/code/v2")
        fun reqAuthToken(@Body req: AuthTokenReq,
                         @Header("SharkID") sharkID: String? = null,
                         @Header("SharkToken") sharkToken: String? = null
        ): Observable<ServerResponse<AuthTokenResp>>

        /**
         * Sends no session headers, so the request depends only on its body.
         */
        @POST("/api/verification_code/v2")
        fun reqVerificationCode(
                @Body req: VerificationCodeReq
        ): Observable<ServerResponse<VerificationCodeResp>>

        /**
         * Returns ServerResponse<Unit>, so a success carries no data beyond the wrapper.
         */
        @POST("/api/phone/code/v2")
        fun getPhoneValidateCode(@Body req: VerificationCodeValidateReq): Observable<ServerResponse<Unit>>

        /**
         * Has no body, so the account is identified only by the two headers. These are nullable
         * but have no default, so every caller must pass them explicitly.
         */
        @POST("/api/logout/code/v2")
        fun getLogoutCode(@Header("SharkID") sharkID: String?,
                          @Header("SharkToken") sharkToken: String?
        ): Observable<ServerResponse<VerificationCodeResp>>

        @POST("/api/login/code/v2")
        fun loginByVerificationCode(@Body req: VerificationCodeLoginReq): Observable<ServerResponse<LoginResult>>

        /**
         * Uses the same request type as checkCancelCode below, but goes through the Rx path and
         * returns no payload.
         */
        @POST("/api/logout/v2")
        fun logoutOnService(@Body req: VerificationCodeLogoutReq,
                            @Header("SharkID") sharkID: String?,
                            @Header("SharkToken") sharkToken: String?
        ): Observable<ServerResponse<Unit>>

        /**
         * The session headers are optional here, so a refresh can be sent with only the body.
         */
        @POST("/api/refresh/token/v2")
        fun refreshAccessToken(@Body req: AccessTokenRefreshReq,
                               @Header("SharkID") sharkID: String? = null,
                               @Header("SharkToken") sharkToken: String? = null
        ): Observable<ServerResponse<AccessTokenRefreshResp>>

        @POST("/api/profile/v2")
        fun getProfile(@Body req: InformationReq,
                       @Header("SharkID") sharkID: String? = null,
                       @Header("SharkToken") sharkToken: String? = null
        ): Observable<ServerResponse<UserProfile>>

        /**
         * Unlike getProfile, the session headers have no default, so a caller must supply them
         * when modifying the profile.
         */
        @POST("/api/profile/modify/v2")
        fun updateProfile(@Body req: ModifyProfileReq,
                          @Header("SharkID") sharkID: String?,
                          @Header("SharkToken") sharkToken: String?
        ): Observable<ServerResponse<UserProfile>>

        /**
         * Sends no headers, so a third-party login is issued without a session.
         */
        @POST("/api/third/login/v2")
        fun loginViaThird(@Body req: LoginViaThirdPartyReq): Observable<ServerResponse<LoginViaThirdPartyResp>>

        /**
         * Returns the same LoginResult as code login and quick-phone login.
         */
        @POST("/api/third/bind_login/v2")
        fun bindAndLoginShark(@Body req: BindAndLoginReq): Observable<ServerResponse<LoginResult>>

        /**
         * Reuses LoginViaThirdPartyReq as the body. Unlike loginViaThird, it can carry session
         * headers and returns BindThirdResp.
         */
        @POST("/api/shark/bind/v2")
        fun bindThird(@Body req: LoginViaThirdPartyReq,
                      @Header("SharkID") sharkID: String? = null,
                      @Header("SharkToken") sharkToken: String? = null): Observable<ServerResponse<BindThirdResp>>

        @POST("/api/shark/unbind/v2")
        fun unbindThird(@Body req: UnbindThirdReq,
                        @Header("SharkID") sharkID: String?,
                        @Header("SharkToken") sharkToken: String?): Observable<ServerResponse<Unit>>

        /**
         * Has no body, so the bind list is selected only by the headers.
         */
        @POST("/api/shark/get_binds/v2")
        fun getAccountBindList(@Header("SharkID") sharkID: String? = null,
                               @Header("SharkToken") sharkToken: String? = null): Observable<ServerResponse<BindListResp>>

        /**
         * Takes the same InformationReq as getProfile, but its response type is
         * UserProfileWithBind instead of UserProfile.
         */
        @POST("/api/shark/profile/v2")
        fun getSharkProfile(@Body req: InformationReq,
                            @Header("SharkID") sharkID: String? = null,
                            @Header("SharkToken") sharkToken: String? = null): Observable<ServerResponse<UserProfileWithBind>>

        /**
         * Unlike bindXmWhenBothLoggedIn, this sends no session headers and uses its own request
         * type.
         */
        @POST("/api/mi/bind_code/v2")
        fun bindXmWithShark(@Body req: XmBindSharkReq): Observable<ServerResponse<Unit>>

        @POST("/api/mi/bind/v2")
        fun bindXmWhenBothLoggedIn(@Body req: BindXmWhenBothLoggedInReq,
                                   @Header("SharkID") sharkID: String? = null,
                                   @Header("SharkToken") sharkToken: String? = null): Observable<ServerResponse<Unit>>

        @Multipart
        @POST("/api/avatar/set/v2")
        fun uploadAvatar(@Part part: MultipartBody.Part,
                         @Header("SharkID") sharkID: String?,
                         @Header("SharkToken") sharkToken: String?
        ): Observable<ServerResponse<UserProfile>>

        @POST("/api/nickname/check/v2")
        fun validateNickname(@Body req: CheckNameReq,
                             @Header("SharkID") sharkID: String?,
                             @Header("SharkToken") sharkToken: String?
        ): Observable<ServerResponse<Unit>>

        @POST("/api/mi/check_bind/v2")
        fun checkXmBound(@Body req: CheckXmBoundReq): Observable<ServerResponse<CheckXmBoundResp>>

        @POST("/api/user/certification/v2")
        fun realNameVerify(@Body req: RealNameReq,
                           @Header("SharkID") sharkID: String? = null,
                           @Header("SharkToken") sharkToken: String? = null
        ): Observable<ServerResponse<RealNameResp>>

        // Account cancellation (cancel/CheckPhoneInCancelActivity's tasks): coroutine calls.
        @POST("/api/cancel/code/v2")
        suspend fun getCancelCode(@Header("SharkID") sharkID: String?,
                                  @Header("SharkToken") sharkToken: String?): ServerResponse<VerificationCodeResp>

        /**
         * As a suspend function returning the body type, a non-2xx HTTP status is thrown as an
         * HttpException rather than returned, so callers must catch it.
         */
        @POST("/api/cancel/risk/v2")
        suspend fun getCancelRiskInfo(@Header("SharkID") sharkID: String?,
                                      @Header("SharkToken") sharkToken: String?): ServerResponse<CancelRiskResp>

        @POST("/api/cancel/check/v2")
        suspend fun checkCancelCode(@Body req: VerificationCodeLogoutReq,
                                    @Header("SharkID") sharkID: String?,
                                    @Header("SharkToken") sharkToken: String?): ServerResponse<Unit>

        /**
         * Takes neither a body nor headers, so it can be called before any login.
         */
        @POST("/api/login/count/config")
        suspend fun loginCountConfig(): ServerResponse<LoginCountConfig>

        /**
         * This method and bindSharkByQuickPhone take the same QuickPhoneReq and both return a
         * LoginResult, differing only in path.
         */
        @POST("/api/login/quick/v2")
        fun loginByQuickPhone(@Body req: QuickPhoneReq): Observable<ServerResponse<LoginResult>>

        @POST("/api/third/bind_quick/v2")
        fun bindSharkByQuickPhone(@Body req: QuickPhoneReq): Observable<ServerResponse<LoginResult>>
    }

    companion object {

        /**
         * Holds a host with no path. Because the endpoint paths above are absolute, any path added
         * here would be replaced rather than prefixed.
         */
        const val ACCOUNT_BASE_URL = "https://account-api.example"
    }
}
