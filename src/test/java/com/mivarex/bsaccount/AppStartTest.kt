/*
 * Checks how the app starts when an older install left data behind: a JSON token under the "atr"
 * key of the delegate's preferences file, and a device id row in AppDatabase's metadata table.
 * Each test seeds that state, calls app.onCreate() by hand, and then inspects AccountManager, the
 * preferences file and BsAccount. TestSupport.resetSingletons runs before every test.
 */
package com.mivarex.bsaccount

import android.accounts.AccountManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.mivarex.bsaccount.data.MetaData
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.database.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Robolectric builds the application named in the manifest before the test runs; the cast
     * fails if that application is not BSAccountApp.
     */
    private val app: BSAccountApp = RuntimeEnvironment.getApplication() as BSAccountApp

    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * This is the preferences file that the start code reads the old "atr" token from.
     */
    private fun store() = app.getSharedPreferences(ApplicationDelegate.storeFileName, Context.MODE_PRIVATE)

    @Test
    fun startTransfersOldTokenAndDeviceId() {
        assertTrue(ApplicationDelegate.app is Context)
        val atr = """{"SharkID":"s1","AccessToken":"a1","RefreshToken":"r1","Expires":1,"IsFirst":false,
            "Profile":{"Uid":"u1","SharkID":"s1","PhoneNum":"13800000000","CountryCode":86,"Nickname":"n",
            "Avatar":"","Birthday":0,"Gender":0,"Address":""}}"""
        store().edit().putString("atr", atr).commit()
        // The insert runs on its own thread and is joined, so the row is written before onCreate
        // runs.
        val insert = Thread { AppDatabase.getInstance(app).BSAMetaDataDao().putMeta(MetaData(ApplicationDelegate.KEY_DEVICE_ID, "dev-7")) }
        insert.start(); insert.join()

        // This runs the start code a second time, now that the old data is in place; Robolectric
        // already called it once when it created the application.
        app.onCreate()

        val accounts = AccountManager.get(app).getAccountsByType("com.mivarex")
        // Exactly one account is added, named by the profile Uid, and its password holds the token
        // JSON. The old key is removed afterwards.
        assertEquals(listOf("u1"), accounts.map { it.name })
        assertTrue(AccountManager.get(app).getPassword(accounts[0]).contains("\"AccessToken\":\"a1\""))
        assertNull(store().getString("atr", null))
        // The device id may land after onCreate returns, so the test waits for it rather than
        // asserting at once.
        TestSupport.idleUntil { BsAccount(app).getBsDeviceID() == "dev-7" }
    }

    @Test
    fun startWithUnparsableOldTokenAddsNothing() {
        store().edit().putString("atr", "{not json").commit()

        app.onCreate()

        // Unparsable JSON adds no account and leaves the old value where it was.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.mivarex").size)
        assertEquals("{not json", store().getString("atr", null))
    }
}
