package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.AccountManager
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.data.source.AccessTokenInvalidException
import com.mivarex.bsaccount.data.source.repository.BSAccountRepository
import com.mivarex.bsaccount.injection.Injection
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
        assertEquals(listOf(result.profile!!.uid), AccountManager.get(app).getAccountsByType("com.mivarex").map { it.name })
        assertEquals(result.accessToken, repo.getAccessToken()!!.accessToken)
    }

    @Test
    fun expiredTokenIsRefreshedAndRetried() {
        val old = login("13800000002")
        server.expireAccessTokens()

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

        repo.getProfile(InformationReq(old.sharkId), old).test().await().assertError(AccessTokenInvalidException::class.java)
        assertEquals(old.accessToken, repo.getAccessToken()!!.accessToken)
    }
}
