/*
 * Runs the login screens from the launcher against the test server. It covers SMS code login,
 * first-login profile setup, third-party login that links a phone, cancelling with back, the
 * policy links, input checks, wrong codes, the request counter and the resend countdown. openLogin
 * starts UserInformationActivity logged out and builds SimpleLoginActivity from the intent it
 * starts. requestCode and registerOnServer read the code the server last sent to a number, so no
 * test has to guess a code. Outcomes are checked through AccountManager, the repository, recorded
 * broadcasts and toasts.
 */
package com.mivarex.bsaccount

import accountserver.AccountServer
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.mivarex.bsaccount.data.VerificationCodeLoginReq
import com.mivarex.bsaccount.data.VerificationCodeReq
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.Utils.PlatformUtils
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.ui.UserInformationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import android.webkit.WebView
import com.mivarex.bsaccount.data.InformationReq
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.ui.BrowserActivity
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.ProfileInitActivity
import com.mivarex.bsaccount.utils.CommonUtil
import miui.app.DatePickerDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Login from the launcher: phone and SMS code, first-login profile, third-party login, cancel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest : WithAccountServer() {

    /** The launcher, logged out, and the login screen it opens. */
    private fun openLogin(): Pair<ActivityController<UserInformationActivity>, SimpleLoginActivity> {
        // The home controller is kept so that tests can resume it later or check whether it
        // finished.
        val home = Robolectric.buildActivity(UserInformationActivity::class.java).setup()
        val login = Robolectric.buildActivity(SimpleLoginActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        return home to login
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Fails the test when the view has no click listener, since performClick returns false in that
     * case.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** Types the number, asks for a code and waits for the countdown; returns the code the server sent. */
    private fun Activity.requestCode(phone: String): String {
        type(R.id.numbersET, phone)
        click(R.id.reqSmsCodeTV)
        // countdownHolderLL becomes visible once the request has gone through, so the server holds
        // the code by then.
        TestSupport.idleUntil { findViewById<View>(R.id.countdownHolderLL).visibility == View.VISIBLE }
        // Null would mean no code was sent to this number, and the !! stops the test there.
        return server.lastSmsCode(phone)!!
    }

    /** An account the server already knows, so the next login is not a first one. */
    private fun registerOnServer(phone: String) {
        // The login result is discarded: only the server's record of the number matters here.
        val repo = Injection.provideAccountRepository(app)
        repo.requestVerificationCode(VerificationCodeReq(86, phone)).blockingFirst()
        repo.loginByVerificationCode(VerificationCodeLoginReq(86, phone, server.lastSmsCode(phone)!!, "")).blockingFirst()
    }

    @Test
    fun phoneCodeLoginLandsTheAccountAndTheHomeShowsIt() {
        registerOnServer("13800000021")
        val (home, login) = openLogin()

        login.type(R.id.verificationCodeET, login.requestCode("13800000021"))
        Thread.sleep(1100) // typing the code takes a while: the home refreshes at most once a second
        login.click(R.id.loginBtn)

        TestSupport.idleUntil { login.isFinishing }
        // Exactly one account is added to AccountManager.
        val accounts = AccountManager.get(app).getAccountsByType("com.mivarex")
        assertEquals(1, accounts.size)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGIN_OK })
        // Resuming the home makes it show the new login. The test waits for the number to appear
        // and checks that the home stays open.
        home.resume()
        TestSupport.idleUntil { home.get().findViewById<TextView>(R.id.tv_phone_number).text == "13800000021" }
        assertFalse(home.get().isFinishing)
    }

    @Test
    fun firstLoginSetsUpTheProfile() {
        val (_, login) = openLogin()
        login.type(R.id.verificationCodeET, login.requestCode("13800000022"))
        login.click(R.id.loginBtn)
        // A new number has no profile yet, so the login starts ProfileInitActivity for a result
        // instead of finishing. Its intent carries the login reply as "resp".
        val forProfile = TestSupport.awaitStartedForResult(login, ProfileInitActivity::class.java.name)
        val profile = Robolectric.buildActivity(ProfileInitActivity::class.java, forProfile.intent).setup().get()

        // avatar: the camera writes the photo, the crop app writes the 800x800 crop, both to the given file
        profile.click(R.id.iv_user_avatar)
        // Choosing the photo option in the dialog starts the camera for a result, with an output
        // Uri.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.rb_photo).performClick())
        val camera = TestSupport.awaitStartedForResult(profile, MediaStore.ACTION_IMAGE_CAPTURE)
        // The test writes the 1200 px image to the Uri named in the camera intent and then returns
        // RESULT_OK. The screen responds by starting the crop intent.
        writeImage(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!, 1200)
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = TestSupport.awaitStartedForResult(profile, "com.android.camera.action.CROP")
        // The crop is asked for an output 800 px wide.
        assertEquals(800, crop.intent.getIntExtra("outputX", 0))
        writeImage(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!, 800)
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null)
        // The cropped image is uploaded, and the submit_avatar_success toast confirms it.
        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.submit_avatar_success) }

        profile.type(R.id.et_name, "Ming")
        profile.click(R.id.rb_man)
        profile.click(R.id.tv_birthday)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 1990, 4, 17 shows as 1990-05-17.
        picker.datePicker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { profile.findViewById<TextView>(R.id.tv_birthday).text.toString() == "1990-05-17" }
        val resp = forProfile.intent.getParcelableExtra<LoginResult>("resp")!!
        // Each call reads the profile back from the server, using the login reply that was passed
        // to the profile screen.
        fun stored() = Injection.provideAccountRepository(app).getProfile(InformationReq(resp.sharkId), resp).blockingFirst().data
        // Name, gender and birthday each reach the server before finish is pressed, and rb_man is
        // stored as gender 1.
        TestSupport.idleUntil { stored().nickname == "Ming" && stored().gender == 1 && stored().birthday != 0L }
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } // the three saves' replies land
        // A new birthday picked offline goes with the submit once online again.
        TestSupport.setOnline(false)
        // While offline the pick still changes the label: 1991, 5, 18 shows as 1991-06-18.
        profile.click(R.id.tv_birthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            datePicker.updateDate(1991, 5, 18)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idleUntil { profile.findViewById<TextView>(R.id.tv_birthday).text.toString() == "1991-06-18" }
        TestSupport.setOnline(true)
        // Back online, pressing finish must carry the offline birthday to the server.
        profile.click(R.id.btn_finish)

        TestSupport.idleUntil { profile.isFinishing }
        assertTrue(stored().avatar.startsWith(server.baseUrl))
        // The stored birthday is in epoch milliseconds; formatted in the default zone it gives
        // back the date picked offline.
        assertEquals("1991-06-18", SimpleDateFormat("yyyy-MM-dd").format(Date(stored().birthday)))
        // The profile screen's result is passed to the login screen by hand. The login screen then
        // finishes and has sent LOGIN_OK.
        shadowOf(login).receiveResult(forProfile.intent, shadowOf(profile).resultCode, shadowOf(profile).resultIntent)
        assertTrue(login.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGIN_OK })
    }

    /**
     * The Uri's path is used directly as a file path, and the file receives a PNG of size by size
     * pixels.
     */
    private fun writeImage(uri: Uri, size: Int) {
        val file = File(uri.path!!)
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun thirdPartyLoginBindsAPhoneFirstThenLogsStraightIn() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        registerOnServer("13800000023")
        val (_, login) = openLogin()
        val vendors = login.findViewById<RecyclerView>(R.id.thirdVendorsRV)
        vendors.getChildAt(1).performClick() // wechat, qq, weibo: the Xiaomi app is not installed
        val toLink = TestSupport.awaitStarted(login, LinkPhoneActivity::class.java)
        // The link screen receives platform 3.
        assertEquals(3, toLink.getIntExtra("platform", 0))

        val link = Robolectric.buildActivity(LinkPhoneActivity::class.java, toLink).setup().get()
        // Linking uses the same phone-and-code form as the login screen, with a number that is
        // already registered.
        link.type(R.id.verificationCodeET, link.requestCode("13800000023"))
        link.click(R.id.loginBtn)
        // Success sends both LOGIN_OK and ACCOUNT_BOUND, and the stored login carries the linked
        // number.
        TestSupport.idleUntil { shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGIN_OK } }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_ACCOUNT_BOUND })
        assertEquals("13800000023", Injection.provideAccountRepository(app).getAccessToken()!!.profile!!.phoneNum)

        // the same QQ user again: bound now, so the login finishes at once
        shadowOf(app).clearRegisteredReceivers()
        // The extra limits the vendor list to qq, so qq sits at index 0.
        val again = Robolectric.buildActivity(SimpleLoginActivity::class.java, Intent().putExtra("bsapi_authcmd_req_third_vendors", "qq")).setup().get()
        again.findViewById<RecyclerView>(R.id.thirdVendorsRV).getChildAt(0).performClick()
        TestSupport.idleUntil { again.isFinishing }
        // Drains every started intent; none of them may target LinkPhoneActivity.
        assertTrue(generateSequence { shadowOf(again).nextStartedActivity }.none { it.component?.className == LinkPhoneActivity::class.java.name })
    }

    @Test
    fun qqSessionIsKeptUntilLogout() {
        val platform = PlatformUtils.getInstance(app)
        // The openId set on the Tencent instance is still there on the next getTencent call, and
        // logoutQQ clears it.
        platform.getTencent().openId = "qq-openid-qq_user_1"
        assertEquals("qq-openid-qq_user_1", platform.getTencent().openId)

        platform.logoutQQ()
        assertNull(platform.getTencent().openId)
    }

    @Test
    fun backOnTheLoginScreenCancelsAndClosesTheHome() {
        val (home, login) = openLogin()

        // Back sends LOGIN_CANCELLED and also finishes the launcher that opened the login screen.
        login.onBackPressed()
        TestSupport.idleUntil { login.isFinishing }

        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.BROADCAST_ACTION_LOGIN_CANCELLED })
        assertTrue(home.get().isFinishing)
    }

    @Test
    fun agreementAndPrivacyLinksOpenTheBrowser() {
        val (_, login) = openLogin()
        val policy = login.findViewById<TextView>(R.id.policyTV)
        // The policy text carries clickable spans. Clicking each in turn must start
        // BrowserActivity with its url extra, the agreement first and the privacy policy second.
        val spans = (policy.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }

        val urls = spans.map { span ->
            span.onClick(policy)
            val next = shadowOf(login).nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, next.component!!.className)
            next.getStringExtra("url")
        }
        assertEquals(listOf(CommonUtil.getUserAgreementUrl(login), CommonUtil.getPrivacyPolicyUrl(login)), urls)
        // The WebView is found by type among rootFL's children and must have loaded the agreement
        // url.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, Intent().putExtra("url", urls[0])).setup().get()
        val root = browser.findViewById<ViewGroup>(R.id.rootFL)
        val web = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WebView>().first()
        assertEquals(urls[0], shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun numberAndCodeAreCheckedBeforeAnyRequest() {
        val (_, login) = openLogin()
        // A ten-digit number starting with 2 is refused: the request button stays disabled, and a
        // login attempt shows invalid_numbers.
        login.type(R.id.numbersET, "2380000002")
        assertFalse(login.findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled)
        login.type(R.id.verificationCodeET, "123456")
        login.click(R.id.loginBtn)
        assertEquals(app.getString(R.string.invalid_numbers), TestSupport.latestToast())

        login.type(R.id.numbersET, "13800000024")
        assertTrue(login.findViewById<TextView>(R.id.reqSmsCodeTV).isEnabled)
        // With a valid number, an empty code is refused by toast. lastSmsCode staying null shows
        // that no code request reached the server.
        login.type(R.id.verificationCodeET, "")
        login.click(R.id.loginBtn)
        assertEquals(app.getString(R.string.write_verification_code), TestSupport.latestToast())
        assertEquals(null, server.lastSmsCode("13800000024"))
    }

    @Test
    fun wrongCodeIsRefusedWithItsMessage() {
        val (_, login) = openLogin()
        val sent = login.requestCode("13800000025")
        // Picks a code that is sure to differ from the one sent.
        login.type(R.id.verificationCodeET, if (sent == "000000") "111111" else "000000")
        login.click(R.id.loginBtn)

        TestSupport.idleUntil { TestSupport.latestToast() == app.getString(R.string.invalid_verification_code) }
        assertFalse(login.isFinishing)
        // After the refusal the login button is enabled again and no account has been added.
        assertTrue(login.findViewById<View>(R.id.loginBtn).isEnabled)
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.mivarex").size)
    }

    @Test
    fun remainingTimesToastsThenTheDailyLimit() {
        val (_, login) = openLogin()
        login.type(R.id.numbersET, "13800000026")
        // Eleven requests go straight through the presenter. Each waits for its own toast by
        // watching the shown-toast count rise.
        val toasts = (1..11).map {
            val before = ShadowToast.shownToastCount()
            login.mPresenter.sendVerificationCodeReq(86, "13800000026")
            TestSupport.idleUntil { ShadowToast.shownToastCount() > before }
            TestSupport.latestToast()
        }
        // The 7th toast still reads sent. The 8th to 10th count down the tries that remain, and
        // the 11th reports the daily limit.
        assertEquals(app.getString(R.string.verification_code_sent), toasts[6])
        assertEquals(listOf(R.string.code_two_time, R.string.code_one_time, R.string.code_last_time, R.string.too_many_req).map { app.getString(it) },
            toasts.subList(7, 11))
    }

    @Test
    fun countdownEndsWithTheResendButton() {
        val (_, login) = openLogin()
        login.requestCode("13800000027")
        assertFalse(login.findViewById<View>(R.id.reqSmsCodeTV).isEnabled)

        // Advances the paused main looper clock by 61 seconds without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

        // After that, the countdown is hidden and the request button is enabled again with the
        // resend text.
        assertEquals(View.GONE, login.findViewById<View>(R.id.countdownHolderLL).visibility)
        assertTrue(login.findViewById<View>(R.id.reqSmsCodeTV).isEnabled)
        assertEquals(app.getString(R.string.btn_re_req_sms), login.findViewById<TextView>(R.id.reqSmsCodeTV).text.toString())
    }
}
