/*
 * Drives UserInformationActivity under Robolectric against the test account server. The tests
 * check what it shows from the stored login, how it recovers when the network returns or the
 * session expires, and which screens its entries open. Each test logs in through TestSupport and
 * prepares server state. It then builds the activity and waits with idleUntil for asynchronous
 * updates to reach the views.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.AccountManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.BrowserActivity
import com.mivarex.bsaccount.ui.SnsListActivity
import com.mivarex.bsaccount.ui.UserDetailInfoActivity
import com.mivarex.bsaccount.ui.UserInformationActivity
import com.mivarex.bsaccount.utils.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The account home (UserInformationActivity), logged in against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountHomeTest : WithAccountServer() {

    /**
     * Reads a TextView of the page as plain text for comparison.
     */
    private fun text(home: UserInformationActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTheProfileRefreshesItAndOpensItsEntries() {
        val repo = Injection.provideAccountRepository(app)
        val me = TestSupport.login(server, "13800000601")
        repo.updateAvatar(TestSupport.image(File(app.cacheDir, "me.jpg")), me.sharkId, me.accessToken).blockingFirst()
        me.profile = repo.updateProfile(ModifyProfileReq("Alice", null, null, null), me.sharkId, me.accessToken).blockingFirst().data
        repo.storeAccessToken(me)
        // The nickname changes on the server only after the login is stored, so the stored profile
        // keeps the first nickname while the server holds the second.
        repo.updateProfile(ModifyProfileReq("Bob", null, null, null), me.sharkId, me.accessToken).blockingFirst()
        // Offline, the page shows the stored profile together with the load error.
        TestSupport.setOnline(false)

        val home = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()

        assertEquals("Alice", text(home, R.id.tv_nickname))
        assertEquals("13800000601", text(home, R.id.tv_phone_number))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layout_error).visibility)
        assertEquals(app.getString(R.string.retry), text(home, R.id.btn_retry))

        TestSupport.setOnline(true)
        home.findViewById<View>(R.id.btn_retry).performClick()
        // A successful retry replaces the stored nickname with the server's and hides the error
        // layout.
        TestSupport.idleUntil { text(home, R.id.tv_nickname) == "Bob" }
        assertEquals(View.GONE, home.findViewById<View>(R.id.layout_error).visibility)
        // The avatar uploaded earlier loads asynchronously, and a BitmapDrawable means it has
        // arrived.
        TestSupport.idleUntil { home.findViewById<ImageView>(R.id.iv_user_avatar).drawable is BitmapDrawable }

        // Clicks an entry and returns the Intent the activity started, as recorded by
        // Robolectric's shadow.
        fun open(id: Int): Intent = home.findViewById<View>(id).performClick().let { shadowOf(home).nextStartedActivity }
        assertEquals(UserDetailInfoActivity::class.java.name, open(R.id.fl_personal_info).component!!.className)
        assertEquals(SnsListActivity::class.java.name, open(R.id.fl_account_auth).component!!.className)
        open(R.id.fl_cloud_service).let { assertEquals("com.xiaomi.action.MICLOUD_MAIN" to "com.miui.cloudservice", it.action to it.`package`) }
        open(R.id.fl_privacy_clause).let {
            assertEquals(BrowserActivity::class.java.name, it.component!!.className)
            assertEquals(CommonUtil.getPrivacyPolicyUrl(app), it.getStringExtra("url"))
        }

        // Logging in with another number changes the stored account. The login broadcast then
        // makes the page reload its profile.
        TestSupport.login(server, "13800000602")
        Thread.sleep(1100) // refreshes within a second of the last one are dropped
        app.sendBroadcast(Intent(Constants.BROADCAST_ACTION_LOGIN_OK))
        TestSupport.idleUntil { text(home, R.id.tv_phone_number) == "13800000602" }

        // The system's smart switch turned off while the home is in front: the launcher's home comes up.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "smartswitchoff"))
        TestSupport.idleUntil { home.isFinishing }
        // generateSequence stops at the first null, so every started intent left in the queue is
        // checked for the home category.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.hasCategory(Intent.CATEGORY_HOME) })
    }

    @Test
    fun expiredSessionAsksToConfirmAndAFailedRefreshShowsTheLoadError() {
        val me = TestSupport.login(server, "13800000603")
        Injection.provideAccountRepository(app).updateProfile(ModifyProfileReq("Carol", null, null, null), me.sharkId, me.accessToken).blockingFirst()
        // Both tokens expire, so the page cannot renew the session by itself.
        server.expireAccessTokens()
        server.expireRefreshTokens()
        // No authenticator answers the confirm: the page closes.
        val refused = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()
        TestSupport.idleUntil { refused.isFinishing }
        assertEquals(app.getString(R.string.token_expired), TestSupport.latestToast())

        // The confirm succeeds once the user has signed in again: the profile is fetched anew.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.mivarex")
        val confirmed = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()
        TestSupport.login(server, "13800000603")
        TestSupport.idleUntil { text(confirmed, R.id.tv_nickname) == "Carol" }
        assertFalse(confirmed.isFinishing)

        // With the server down the load fails outright, and the retry button reads reload instead
        // of retry.
        server.stop()
        val down = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()
        TestSupport.idleUntil { down.findViewById<View>(R.id.layout_error).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.reload), text(down, R.id.btn_retry))
    }
}
