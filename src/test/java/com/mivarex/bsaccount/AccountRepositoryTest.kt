/*
 * Checks BSAccountRepository and its HTTP stack against the running account server under
 * Robolectric. Covered are login and its refresh paths, duplicate accounts and request body
 * rewriting. Each test gets a fresh repository from Injection. Logins go through the real request
 * path: ask for an SMS code, read the code the server recorded, log in, and store the result in
 * the AccountManager.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.Account
import android.accounts.AccountManager
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.data.source.remote.BodyReviseInterceptor
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.utils.DeviceUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository, its Retrofit client and interceptors against the running server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest : WithAccountServer() {
    private lateinit var repo: BSAccountRepository

    @Before
    fun setUp() {
        repo = Injection.provideAccountRepository(app)
    }

    /**
     * Fails the test at once when any step returns a nonzero code or storing is refused.
     */
    private fun login(phone: String): LoginResult {
        assertEquals(0, repo.requestVerificationCode(VerificationCodeReq(86, phone)).blockingFirst().code)
        val resp = repo.loginByVerificationCode(VerificationCodeLoginReq(86, phone, server.lastSmsCode(phone)!!, "")).blockingFirst()
        assertEquals(0, resp.code)
        assertTrue(repo.storeAccessToken(resp.data))
        return resp.data
    }

    @Test
    fun codeLoginStoresTheAccount() {
        assertFalse(repo.isLoggedIn())
        val result = login("13800000001")

        assertTrue(result.isFirst)
        assertTrue(repo.isLoggedIn())
        // Exactly one account of type com.mivarex exists, and it is named after the profile's uid.
        assertEquals(listOf(result.profile!!.uid), AccountManager.get(app).getAccountsByType("com.mivarex").map { it.name })
        assertEquals(result.accessToken, repo.getAccessToken()!!.accessToken)
    }

    @Test
    fun expiredTokenIsRefreshedAndRetried() {
        val old = login("13800000002")
        server.expireAccessTokens()

        // The call is made with the old login. A code of 0 and a new stored access token show that
        // the repository refreshed and retried by itself.
        val resp = repo.getProfile(InformationReq(old.sharkId), old).blockingFirst()

        assertEquals(0, resp.code)
        val stored = repo.getAccessToken()!!
        assertNotEquals(old.accessToken, stored.accessToken)
        assertEquals("13800000002", stored.profile!!.phoneNum)
    }

    @Test
    fun refusedRefreshEndsAsInvalidToken() {
        val old = login("13800000003")
        server.expireAccessTokens()
        server.expireRefreshTokens()

        // With the refresh refused, the call ends in AccessTokenInvalidException and the stored
        // login stays unchanged.
        repo.getProfile(InformationReq(old.sharkId), old).test().await().assertError(AccessTokenInvalidException::class.java)
        assertEquals(old.accessToken, repo.getAccessToken()!!.accessToken)
    }

    @Test
    fun duplicateAccountsKeepTheDeviceId() {
        val am = AccountManager.get(app)
        am.addAccountExplicitly(Account("u1", "com.mivarex"), "{}", null)
        am.addAccountExplicitly(Account("u2", "com.mivarex"), "{}", null)
        am.setUserData(Account("u2", "com.mivarex"), "bs_device_id", "dev-2")

        // Reading the device ID from two accounts returns the second's value and removes both
        // accounts. A later read still returns it, so the ID outlives the removal.
        assertEquals("dev-2", BsAccount(app).getBsDeviceID())
        assertEquals(0, am.getAccountsByType("com.mivarex").size)
        assertEquals("dev-2", BsAccount(app).getBsDeviceID())
    }

    @Test
    fun imeiGoesIntoAnEmptyObjectAndLeavesAnArray() {
        val sent = mutableListOf<String>()
        val client = OkHttpClient.Builder().addInterceptor(BodyReviseInterceptor()).addInterceptor { chain ->
            sent.add(Buffer().also { chain.request().body()!!.writeTo(it) }.readUtf8())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, "")).build()
        }.build()
        val json = MediaType.parse("application/json; charset=UTF-8")
        listOf("{}", """[{"a":1},{"b":2}]""").forEach {
            client.newCall(Request.Builder().url(server.baseUrl).post(RequestBody.create(json, it)).build()).execute()
        }

        // An empty JSON object gets the IMEI field added, while a JSON array passes unchanged. A
        // null getIMEI result appears in the expected text as null.
        assertEquals(listOf("{\"IMEI\":\"${DeviceUtils.getIMEI()}\"}", """[{"a":1},{"b":2}]"""), sent)
    }
}
