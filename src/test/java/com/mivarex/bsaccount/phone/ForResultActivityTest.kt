/*
 * Tests ForResultActivity.start, which gets XmBindActivity's result back to the check screen. When
 * another activity is above the asker, a ForResultActivity relay launches XmBindActivity for a
 * result, then finishes once the result comes, and the asker ends with it. When the asker is on
 * top, the asker starts XmBindActivity itself with the given request code. In both cases
 * XmBindActivity is opened with from=provision.
 */
package com.mivarex.bsaccount.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import com.mivarex.bsaccount.OtherVersionLoginTest.Companion.started
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.TestSupport
import com.mivarex.bsaccount.XiaomiAccountAddedTest.Companion.assertBack
import com.mivarex.bsaccount.ui.CheckXmBoundSharkActivity
import com.mivarex.bsaccount.ui.XmBindActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ForResultActivity.start: the check screen asks for XmBindActivity's result (skipped in provisioning). */
@RunWith(RobolectricTestRunner::class)
class ForResultActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val code = CheckXmBoundSharkActivity.REQUEST_CODE_BIND_XM

    @Before
    fun setUp() = TestSupport.resetSingletons()

    private fun asker() = Robolectric.buildActivity(CheckXmBoundSharkActivity::class.java, Intent(app, CheckXmBoundSharkActivity::class.java)).setup()

    private fun bindIntent() = Intent(app, XmBindActivity::class.java).putExtra("from", "provision")

    @Test
    fun resultReachesTheAskerAlsoWhenItIsNotOnTop() {
        val asker = asker()
        // A plain activity started after the asker puts something else on top.
        Robolectric.buildActivity(Activity::class.java).setup()

        ForResultActivity.start(asker.get(), bindIntent(), code)
        // The relay is built from the intent that start recorded, as the system would launch it.
        val relay = Robolectric.buildActivity(ForResultActivity::class.java, started(ForResultActivity::class.java)).setup().get()
        val launched = TestSupport.awaitStartedForResult(relay, XmBindActivity::class.java.name).intent
        val bind = Robolectric.buildActivity(XmBindActivity::class.java, launched).setup().get()
        bind.findViewById<View>(R.id.tv_jump).performClick()
        // Robolectric does not pass results between these activities, so XmBindActivity's result
        // is handed to the relay by hand.
        shadowOf(relay).receiveResult(launched, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)

        assertTrue(relay.isFinishing)
        // The asker ending with RESULT_OK and bind_success true shows that the relayed result
        // reached it.
        assertBack(asker, Activity.RESULT_OK, true)
    }

    @Test
    fun askerOnTopStartsItForResultItself() {
        val asker = asker().get()

        ForResultActivity.start(asker, bindIntent(), code)

        val started = TestSupport.awaitStartedForResult(asker, XmBindActivity::class.java.name)
        // No relay is involved here: the start recorded on the asker carries the request code
        // itself.
        assertEquals(code, started.requestCode)
    }
}
