/*
 * Queries stub.CommProvider through the ContentResolver as another app would, with the calling uid
 * mapped to a package by the shadow package manager. One test sets a nickname and an avatar on the
 * server, stores the updated login, and expects both values in the first row of the cursor. The
 * other test checks that a logged-out state, or a uid with no package, gets null.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.net.Uri
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.stub.CommProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Another app reading the logged-in account's nickname and avatar from stub.CommProvider. */
@RunWith(RobolectricTestRunner::class)
class CommProviderTest : WithAccountServer() {
    private val profileUri = Uri.parse("content://com.mivarex.bsaccount.sdk.comm.provider/getUserProfile")

    @Before
    fun setUp() {
        // Registering the provider under its authority lets contentResolver calls reach it. Uid
        // 10123 is given a package name so the query comes from a caller with a known package.
        Robolectric.setupContentProvider(CommProvider::class.java, "com.mivarex.bsaccount.sdk.comm.provider")
        ShadowBinder.setCallingUid(10123)
        shadowOf(app.packageManager).setPackagesForUid(10123, "com.example.caller")
    }

    private fun query() = app.contentResolver.query(profileUri, null, null, null, null)

    @Test
    fun profileQueryAnswersNicknameAndAvatar() {
        val login = TestSupport.login(server, "13800000031")
        val repo = Injection.provideAccountRepository(app)
        repo.updateProfile(ModifyProfileReq("Ada", null, null, null), login.sharkId, login.accessToken).blockingFirst()
        // A 4x4 JPEG written to a temp file is enough to upload as the avatar.
        val jpeg = File.createTempFile("avatar", ".jpg").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val profile = repo.updateAvatar(jpeg, login.sharkId, login.accessToken).blockingFirst().data
        // The profile from the avatar reply replaces the stored one before the query runs.
        repo.storeAccessToken(login.copy(profile = profile))

        val cursor = query()!!

        assertTrue(cursor.moveToFirst())
        assertEquals("Ada", cursor.getString(cursor.getColumnIndexOrThrow("nickName")))
        // The avatar is a URL on the test server, and the cursor returns it unchanged.
        assertTrue(profile.avatar.startsWith(server.baseUrl))
        assertEquals(profile.avatar, cursor.getString(cursor.getColumnIndexOrThrow("avatar")))
    }

    @Test
    fun loggedOutOrUnknownCallerGetsNull() {
        // With no login yet, the query returns null rather than an empty cursor.
        assertNull(query())

        TestSupport.login(server, "13800000032")
        assertTrue(query()!!.moveToFirst())
        // The same query from uid 10999, which has no package mapped, returns null again.
        ShadowBinder.setCallingUid(10999)
        assertNull(query())
    }
}
