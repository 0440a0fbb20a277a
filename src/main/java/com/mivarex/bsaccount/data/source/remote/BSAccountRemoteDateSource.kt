/*
 * Acts as the remote account data source: on first use it builds a single Retrofit client whose
 * OkHttp interceptors stamp every request with app ID, timestamp, device model and a persisted
 * device ID, then pass it through request encryption and response decryption. Almost every method
 * forwards its request object, and the caller's shark ID and token where given, to the matching
 * endpoint and returns the Retrofit Observable or suspend result. Methods that take a current
 * LoginResult use the authenticated endpoint overload when one is present and the anonymous
 * overload otherwise. The shared state is the singleton instance and the lazily built service.
 */
package com.mivarex.bsaccount.data.source.remote

import android.content.Context
import android.os.Build
import android.util.Log

import com.mivarex.bsaccount.ApplicationDelegate
import com.mivarex.bsaccount.Utils.ImageUtils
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
import com.mivarex.bsaccount.data.encrypt.RequestEncryptStrategy
import com.mivarex.bsaccount.data.encrypt.ResponseDecryptStrategy
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.retrofit.BSAccountService

import io.reactivex.Observable

import java.io.File
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.RequestBody

import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import com.blankj.utilcode.util.FileUtils

/**
 * Keeps the constructor's Context only so the header interceptor can read and store the device ID
 * through BsAccount.
 */
class BSAccountRemoteDateSource(mContext: Context) : BSAccountDataSource {

    companion object {
        const val TAG = "BSARemoteDS"

        /**
         * Volatile makes an instance published inside the lock visible to threads that take the
         * lock-free first read in getInstance.
         */
        @Volatile
        private var instance: BSAccountRemoteDateSource? = null

        /**
         * Double-checked locking: only the first caller's context is kept, and contexts passed on
         * later calls are ignored.
         */
        fun getInstance(context: Context): BSAccountRemoteDateSource {
            return instance ?: kotlin.synchronized(this) {
                instance ?: BSAccountRemoteDateSource(context).apply { instance = this }
            }
        }
    }

    /**
     * Built on first access, so the HTTP client is not configured until some endpoint is actually
     * called; Kotlin's default lazy is synchronized, so only one client is ever created.
     */
    internal val mBSAccountWebService: BSAccountService.APIs by lazy {
        val httpClientBuilder = OkHttpClient.Builder().apply {
            // OkHttp runs application interceptors in the order added on the way out and in
            // reverse on the way back, so these headers are attached before the encryption
            // interceptor sees the request, and the decrypt interceptor is the first to handle the
            // response.
            addInterceptor(Interceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    addHeader("BsAppID", APIServiceHelper.BSAPPID)
                    // Read fresh each time the interceptor runs, as epoch milliseconds.
                    addHeader("Timestamp", System.currentTimeMillis().toString())
                    addHeader("Model", Build.MODEL)
                    // Generate and persist a device ID the first time none is stored (one request at
                    // a time, so parallel first requests share it)
                    val deviceId = synchronized(BSAccountRemoteDateSource) {
                        if (BsAccount(mContext).getBsDeviceID().isBlank()) {
                            // The new UUID is stored first, and apply hands the same string back
                            // as the header value, so the first request already carries the ID
                            // that later requests read back.
                            UUID.randomUUID().toString().apply { BsAccount(mContext).getInstance().addDeviceID(this) }
                        } else BsAccount(mContext).getBsDeviceID()
                    }

                    addHeader("DeviceID", deviceId)
                }.build()
                // Sends the rebuilt request, not the original, so the added headers reach the
                // encryption interceptor.
                chain.proceed(request)
            })
            addInterceptor(EncryptionInterceptor(RequestEncryptStrategy()))
            addInterceptor(DecryptInterceptor(ResponseDecryptStrategy()))
            // Connect, read and write each get a 30-second limit, so a stalled call fails the
            // Observable instead of hanging.
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }

        val retrofitBuilder = Retrofit.Builder().apply {
            client(httpClientBuilder.build())
            // Gson handles request and response bodies, and the RxJava2 adapter is what lets the
            // service methods return Observable; suspend methods such as loginCountConfig rely on
            // Retrofit's built-in coroutine support.
            addConverterFactory(GsonConverterFactory.create())
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // The system property bsaccount.base_url points the app at another server (a local stand-in).
            baseUrl(System.getProperty("bsaccount.base_url", BSAccountService.ACCOUNT_BASE_URL)!!)
        }

        retrofitBuilder.build().create(BSAccountService.APIs::class.java)
    }

    /**
     * The shark ID and token are passed through unchanged, including null, and how the service
     * encodes them is left to its interface annotations.
     */
    fun unbindThird(req: UnbindThirdReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        return mBSAccountWebService.unbindThird(req, sharkId, sharkToken)
    }

    /**
     * Suspends instead of returning an Observable, so callers must invoke it from a coroutine.
     */
    suspend fun loginCountConfig() = mBSAccountWebService.loginCountConfig()

    /**
     * The return type is inferred from the service method, like bindSharkByQuickPhone below.
     */
    fun loginByQuickPhone(req: QuickPhoneReq) = mBSAccountWebService.loginByQuickPhone(req)

    fun bindSharkByQuickPhone(req: QuickPhoneReq) = mBSAccountWebService.bindSharkByQuickPhone(req)

    override fun loginViaThird(req: LoginViaThirdPartyReq): Observable<ServerResponse<LoginViaThirdPartyResp>> {
        return mBSAccountWebService.loginViaThird(req)
    }

    override fun bindAndLoginShark(req: BindAndLoginReq): Observable<ServerResponse<LoginResult>> {
        return mBSAccountWebService.bindAndLoginShark(req)
    }

    // Lower-case hex SHA-1 of the sorted key/value pairs concatenated
    private fun getSign(data: Map<String, String>): String? {
        val sbs = StringBuffer()
        val keys = data.keys.toTypedArray()
        // Sorting the keys makes the signature independent of the map's iteration order.
        Arrays.sort(keys)

        keys.forEach { k ->
            if (k != "") {
                val value = data[k] ?: ""
                sbs.append(k).append(value)
            }
        }

        var result: String? = null

        try {
            // For example, {"b":"2","a":"1"} concatenates to "a1b2", which is hashed with SHA-1
            // over its UTF-8 bytes and hex-encoded; if this throws, the method returns null.
            result = String(Hex.encodeHex(DigestUtils.sha1(sbs.toString().toByteArray(charset("UTF-8"))))).toLowerCase()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }
    override fun requestVerificationCode(req: VerificationCodeReq): Observable<ServerResponse<VerificationCodeResp>> {
        Log.i(TAG, "requestVerificationCode")
        return mBSAccountWebService.reqVerificationCode(req)
    }

    override fun loginByVerificationCode(req: VerificationCodeLoginReq): Observable<ServerResponse<LoginResult>> {
        Log.i(TAG, "loginByVerificationCode")
        return mBSAccountWebService.loginByVerificationCode(req)
    }

    override fun getLogoutCode(sharkId: String?, sharkToken: String?): Observable<ServerResponse<VerificationCodeResp>> {
        Log.i(TAG, "getLogoutCode")
        return mBSAccountWebService.getLogoutCode(sharkId, sharkToken)
    }

    override fun logoutOnService(req: VerificationCodeLogoutReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        Log.i(TAG, "logoutOnService")
        return mBSAccountWebService.logoutOnService(req, sharkId, sharkToken)
    }

    override fun checkAccessToken(req: AccessTokenCheckReq): Observable<ServerResponse<Unit>> {
        TODO("not implemented")
    }

    override fun refreshAccessToken(req: AccessTokenRefreshReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AccessTokenRefreshResp>> {
        Log.i(TAG, "refreshAccessToken")
        // With a current profile, the request goes to the overload that carries that profile's
        // sharkId and accessToken, and the second let returns that Observable; with no profile,
        // control falls through to the anonymous call.
        currentTokenProfile?.let {
            mBSAccountWebService.refreshAccessToken(req, it.sharkId, it.accessToken)
        }?.let {
            return it
        }

        return mBSAccountWebService.refreshAccessToken(req)
    }

    override fun reqAuthToken(req: AuthTokenReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<AuthTokenResp>> {
        Log.i(TAG, "reqAuthToken")
        // The return inside let leaves the method as soon as a profile is present, so the
        // anonymous call below runs only when currentTokenProfile is null.
        currentTokenProfile?.let {
            return mBSAccountWebService.reqAuthToken(req, it.sharkId, it.accessToken)
        }?.let {
            return it
        }

        return mBSAccountWebService.reqAuthToken(req)
    }

    override fun storeAccessToken(resp: LoginResult): Boolean {
        TODO("not implemented")
    }

    override fun getAccessToken(): LoginResult? {
        TODO("not implemented")
    }

    override fun getAccessTokenBackup(): LoginResult? {
        TODO("not implemented")
    }

    override fun invalidateAccessToken(): Boolean {
        TODO("not implemented")
    }

    override fun hasAccessToken(): Boolean {
        TODO("not implemented")
    }

    override fun isAccessTokenExpired(): Boolean {
        TODO("not implemented")
    }

    override fun isLoggedIn(): Boolean {
        TODO("not implemented")
    }

    override fun regApp(app: RegApp) {
        TODO("not implemented")
    }

    override fun unregApp(app: RegApp) {
        TODO("not implemented")
    }

    override fun queryRegApps(): Observable<List<RegApp>> {
        TODO("not implemented")
    }

    override fun logout(): Observable<Boolean> {
        TODO("not implemented")
    }

    override fun getProfile(req: InformationReq, currentTokenProfile: LoginResult?): Observable<ServerResponse<UserProfile>> {
        Log.i(TAG, "getProfile")
        // Same choice as reqAuthToken: authenticated profile lookup when a token profile exists,
        // anonymous lookup otherwise.
        currentTokenProfile?.let {
            return mBSAccountWebService.getProfile(req, it.sharkId, it.accessToken)
        }?.let {
            return it
        }

        return mBSAccountWebService.getProfile(req)
    }

    override fun checkName(req: CheckNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> {
        Log.i(TAG, "checkName")
        // Goes to the service's validateNickname endpoint even though the data-source method is
        // named checkName.
        return mBSAccountWebService.validateNickname(req, sharkId, sharkToken)
    }

    override fun updateProfile(req: ModifyProfileReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        Log.i(TAG, "updateProfile")
        return mBSAccountWebService.updateProfile(req, sharkId, sharkToken)
    }

    override fun updateAvatar(file: File, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfile>> {
        Log.i(TAG, "updateAvatar")
        // The compressed copy is written to the app cache under the original file name, so a
        // second upload of a file with the same name overwrites the earlier copy.
        val destImagePath = ApplicationDelegate.app.cacheDir.path + File.separator + file.name
        // Uploads the compressed copy if ImageUtils reports success; otherwise the original file
        // is sent unchanged.
        var requestBody = if (ImageUtils.compressBitmap(file, destImagePath)) {
            RequestBody.create(MediaType.parse("multipart/form-data"), File(destImagePath))
        } else {
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        }


        // The form field is "Image", and the filename sent is always the original's, even when the
        // compressed copy is uploaded.
        val part = MultipartBody.Part.createFormData("Image", file.name, requestBody)

        return mBSAccountWebService.uploadAvatar(part, sharkId, sharkToken)
            .doOnNext {
                // Deletes the cached copy once a response is emitted; doOnNext does not run on
                // error, so in that case the copy stays until a later upload overwrites it.
                FileUtils.delete(destImagePath)
            }
    }

    /**
     * These remaining methods forward directly; the ones without sharkId and token parameters send
     * no account credentials of their own.
     */
    override fun checkXmBound(req: CheckXmBoundReq): Observable<ServerResponse<CheckXmBoundResp>> = mBSAccountWebService.checkXmBound(req)

    override fun bindXmWithShark(req: XmBindSharkReq): Observable<ServerResponse<Unit>> = mBSAccountWebService.bindXmWithShark(req)

    /**
     * Binding reuses the third-party login request type, so the same payload serves both logging
     * in and binding a third-party account.
     */
    override fun bindThird(req: LoginViaThirdPartyReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindThirdResp>> = mBSAccountWebService.bindThird(req, sharkId, sharkToken)

    override fun getSharkProfile(req: InformationReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<UserProfileWithBind>> = mBSAccountWebService.getSharkProfile(req, sharkId, sharkToken)

    override fun bindXmWhenBothLoggedIn(req: BindXmWhenBothLoggedInReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<Unit>> = mBSAccountWebService.bindXmWhenBothLoggedIn(req, sharkId, sharkToken)

    override fun getPhoneValidateCode(req: VerificationCodeValidateReq): Observable<ServerResponse<Unit>> = mBSAccountWebService.getPhoneValidateCode(req)

    override fun getAccountBindList(sharkId: String?, sharkToken: String?): Observable<ServerResponse<BindListResp>> = mBSAccountWebService.getAccountBindList(sharkId, sharkToken)

    override fun realNameVerify(req: RealNameReq, sharkId: String?, sharkToken: String?): Observable<ServerResponse<RealNameResp>> = mBSAccountWebService.realNameVerify(req, sharkId, sharkToken)

}
