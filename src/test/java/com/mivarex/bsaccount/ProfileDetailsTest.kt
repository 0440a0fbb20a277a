/*
 * Exercises the profile details screen against the test account server. Each test logs in with
 * TestSupport, builds UserDetailInfoActivity and edits fields through the dialogs its rows open.
 * Results are read back from the screen's views, from the server through getSharkProfile, from the
 * stored token's profile and from recorded broadcasts. changeAvatar plays the outside apps: it
 * answers the camera or gallery launch, then the crop launch, by writing an image where each
 * intent asks and returning RESULT_OK. TestSupport.setOnline switches connectivity, and
 * server.expireAccessTokens drives the token-expired path.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.ModifyProfileReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.UserDetailInfoActivity
import com.mivarex.bsaccount.utils.CommonUtil
import miui.app.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat

/** Profile details (UserDetailInfoActivity + InformationFragment), logged in against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileDetailsTest : WithAccountServer() {
    /**
     * A getter, so each use asks Injection for the repository again.
     */
    private val repo get() = Injection.provideAccountRepository(app)
    private lateinit var page: UserDetailInfoActivity

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    /**
     * Takes the newest dialog right after the click. If the click shows no dialog at once, an
     * earlier dialog would be returned instead.
     */
    private fun open(id: Int): Dialog = page.findViewById<View>(id).performClick().let { ShadowDialog.getLatestDialog() }

    /** Plays the camera (gallery) and crop apps: each leaves [image] where it is asked to, or hands back its uri. */
    private fun changeAvatar(fromCamera: Boolean, image: (File) -> File = TestSupport::image) {
        // Picks camera or album in the avatar dialog. Either choice starts an activity for result,
        // which the test must answer before anything else happens.
        open(R.id.ll_avatar).findViewById<View>(if (fromCamera) R.id.rb_photo else R.id.rb_album).performClick()
        val source = shadowOf(page).nextStartedActivityForResult.intent
        if (fromCamera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.action)
            // The camera reply carries no data, so the image must already sit at the path the page
            // named in EXTRA_OUTPUT.
            image(File(source.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
            shadowOf(page).receiveResult(source, Activity.RESULT_OK, null)
        } else {
            assertEquals(Intent.ACTION_PICK to "image/*", source.action to source.type)
            // The gallery path writes the image into cacheDir and returns it as a file uri in the
            // result's data.
            val picked = image(File(app.cacheDir, "gallery.jpg"))
            shadowOf(page).receiveResult(source, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // Either source is followed by a crop launch, answered the same way through its own
        // EXTRA_OUTPUT path.
        val crop = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        image(File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null)
    }

    /**
     * The stored token's id and access token authorise the call, and me's sharkId selects the
     * profile to read.
     */
    private fun serverProfile(me: LoginResult) = repo.getAccessToken()!!.let {
        repo.getSharkProfile(InformationReq(me.sharkId), it.sharkId, it.accessToken).blockingFirst().data
    }

    @Test
    fun detailsChangeAvatarNicknameGenderAndBirthdayOnTheServer() {
        val me = TestSupport.login(server, "13800000611")
        // The nickname is set on the server before the page opens, so "Anna" can only appear after
        // a successful load.
        repo.updateProfile(ModifyProfileReq("Anna", null, null, null), me.sharkId, me.accessToken).blockingFirst()
        // Building the page offline makes its first load fail, which shows the error layout with a
        // retry button.
        TestSupport.setOnline(false)
        page = Robolectric.buildActivity(UserDetailInfoActivity::class.java).setup().get()
        assertEquals(me.profile!!.uid, text(R.id.tv_shark_uid))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_error).visibility)
        assertEquals(page.getString(R.string.retry), text(R.id.btn_retry))

        TestSupport.setOnline(true)
        page.findViewById<View>(R.id.btn_retry).performClick()
        TestSupport.idleUntil { text(R.id.tv_nickname_detail) == "Anna" }
        assertEquals(View.GONE, page.findViewById<View>(R.id.layout_error).visibility)

        changeAvatar(fromCamera = true)
        TestSupport.idleUntil { page.findViewById<ImageView>(R.id.iv_user_avatar).drawable is BitmapDrawable }

        val name = open(R.id.fl_nickname)
        name.findViewById<EditText>(R.id.et_name).setText("Dora")
        assertTrue(name.findViewById<Button>(R.id.tv_confirm).isEnabled)
        name.findViewById<Button>(R.id.tv_confirm).performClick()
        TestSupport.idleUntil { text(R.id.tv_nickname_detail) == "Dora" }

        open(R.id.fl_gender).run {
            findViewById<View>(R.id.rb_female).performClick()
            // The gender choice is applied through the dialog's btn_cancel button, and the label
            // then shows the female text.
            findViewById<View>(R.id.btn_cancel).performClick()
        }
        TestSupport.idleUntil { text(R.id.tv_detail_gender) == page.getString(R.string.gender_woman) }

        (open(R.id.fl_birthday) as DatePickerDialog).run {
            // DatePicker months are zero-based, so month 4 is May and the label reads 1990-05-17.
            datePicker.updateDate(1990, 4, 17)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idleUntil { text(R.id.tv_detail_birthday) == "1990-05-17" }

        val saved = serverProfile(me)
        // After upload, the saved avatar is a URL on the test server.
        assertTrue(saved.avatar.startsWith(server.baseUrl))
        // Gender 2 pairs with the female choice. The birthday is compared as epoch milliseconds of
        // that date's midnight, parsed in the default time zone.
        assertEquals(listOf("Dora", 2, SimpleDateFormat("yyyy-MM-dd").parse("1990-05-17")!!.time),
            listOf(saved.nickName, saved.gender, saved.birthday))
        assertEquals("Dora", repo.getAccessToken()!!.profile!!.nickname)
        // Four change broadcasts are expected, as many as the avatar, nickname, gender and
        // birthday changes made on the page.
        assertEquals(4, shadowOf(app).broadcastIntents.count { it.action == Constants.BROADCAST_ACTION_USER_INFO_CHANGED })
    }

    @Test
    fun nicknameIsCheckedAsTypedAndTheServerRefusesATakenOne() {
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("a!b", " ab", "ab\n", "a b", "张三_1", "").map { CommonUtil.checkNameCharacter(it) })

        val other = TestSupport.login(server, "13800000612")
        repo.updateProfile(ModifyProfileReq("Eve", null, null, null), other.sharkId, other.accessToken).blockingFirst()
        TestSupport.login(server, "13800000613")
        val details = Robolectric.buildActivity(UserDetailInfoActivity::class.java).setup()
        page = details.get()
        val name = open(R.id.fl_nickname)
        val check = name.findViewById<TextView>(R.id.tv_check_name)
        // Returns null when the confirm button is enabled. Otherwise it returns the hint shown
        // under the field.
        fun type(s: String): String? {
            name.findViewById<EditText>(R.id.et_name).setText(s)
            return if (name.findViewById<Button>(R.id.tv_confirm).isEnabled) null else check.text.toString()
        }
        // "a" is too short, the 11-letter name too long and "ab!" has a refused character. "Eve"
        // passes every local check, so its confirm is enabled.
        assertEquals(listOf(R.string.check_name_short, R.string.check_name_long, R.string.check_name_expression).map { page.getString(it) } + null,
            listOf("a", "abcdefghijk", "ab!", "Eve").map { type(it) })
        name.findViewById<Button>(R.id.tv_confirm).performClick()
        // The server refuses "Eve" because another account holds it, so a toast appears and the
        // label keeps its unset text.
        TestSupport.idleUntil { TestSupport.latestToast() == page.getString(R.string.check_name) }
        assertEquals(page.getString(R.string.no_setting), text(R.id.tv_nickname_detail))

        // The page closes before the accepted name's reply: the reply still completes the profile.
        BsEventAgent.events.clear()
        open(R.id.fl_nickname).run {
            findViewById<EditText>(R.id.et_name).setText("Fay")
            findViewById<Button>(R.id.tv_confirm).performClick()
        }
        // The activity is destroyed before the reply is processed. The wait then passes only once
        // the expected analytics event is recorded, showing that the reply was still handled.
        details.destroy()
        TestSupport.idleUntil { BsEventAgent.events.any { it.first == 1610003L } }
    }

    @Test
    fun refusedImageFutureBirthdayOfflineAndExpiredTokenChangeNothing() {
        val me = TestSupport.login(server, "13800000614")
        page = Robolectric.buildActivity(UserDetailInfoActivity::class.java).setup().get()
        // The gallery hands back a text file, which the page refuses with the unsupported-format
        // toast.
        changeAvatar(fromCamera = false) { it.apply { parentFile?.mkdirs(); writeText("not an image") } }
        TestSupport.idleUntil { TestSupport.latestToast() == page.getString(R.string.image_format_not_support) }

        val nextYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1
        (open(R.id.fl_birthday) as DatePickerDialog).run {
            // January 1 of next year is always in the future, so the date is refused with the
            // prompt_hint toast.
            datePicker.updateDate(nextYear, 0, 1)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idleUntil { TestSupport.latestToast() == page.getString(R.string.prompt_hint) }

        TestSupport.setOnline(false)
        open(R.id.fl_gender).run {
            findViewById<View>(R.id.rb_male).performClick()
            findViewById<View>(R.id.btn_cancel).performClick()
        }
        // The offline failure is checked without idling, so the network_error toast must be shown
        // synchronously.
        assertEquals(page.getString(R.string.network_error), TestSupport.latestToast())
        TestSupport.setOnline(true)
        val saved = serverProfile(me)
        // None of the three attempts reached the server: avatar is empty, and birthday and gender
        // are zero.
        assertEquals(listOf("", 0L, 0), listOf(saved.avatar, saved.birthday, saved.gender))

        // An update with an expired token: the token-expired toast, then AccountManager's confirm (refused: the page closes).
        server.expireAccessTokens()
        open(R.id.fl_gender).run {
            findViewById<View>(R.id.rb_male).performClick()
            findViewById<View>(R.id.btn_cancel).performClick()
        }
        // Idling continues until the page finishes, which happens after the refused credential
        // confirm.
        TestSupport.idleUntil { page.isFinishing }
        assertEquals(page.getString(R.string.token_expired), TestSupport.latestToast())
    }
}
