/*
 * Drives the avatar-choosing screen under Robolectric through its two sources, the camera and the
 * photo album. Each test clicks a radio button and reads the intent the activity started for a
 * result. It answers that intent through the shadow, as the other app would. The crop helper then
 * checks the crop request and answers it too, and the test reads how the activity finished and
 * what result it set.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.RadioButton
import com.mivarex.bsaccount.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class HeadPortraitActivityTest {
    init {
        // FileProvider's external-path root: public folders below it, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    }

    /**
     * Property initializers and init blocks run in declaration order, so the public directory set
     * above is already in place when this activity is built and set up.
     */
    private val activity = Robolectric.buildActivity(HeadPortraitActivity::class.java).setup().get()

    // Plays the crop app: checks the 800x800 square request and answers with resultCode.
    private fun crop(source: Uri?, resultCode: Int): Uri {
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        assertEquals(source, crop.data)
        // Each extra is read with a default of 0, so a missing extra shows up as 0 in the list and
        // fails the comparison.
        assertEquals(listOf(1, 1, 800, 800), listOf("aspectX", "aspectY", "outputX", "outputY").map { crop.getIntExtra(it, 0) })
        shadowOf(activity).receiveResult(crop, resultCode, Intent())
        // Read from the same crop intent after answering it. The !! fails the test if the activity
        // put no EXTRA_OUTPUT on the crop request.
        return crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
    }

    @Test
    fun takenPhotoIsCroppedAndHandedBack() {
        activity.findViewById<RadioButton>(R.id.rb_photo).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The result data is null. The camera was handed EXTRA_OUTPUT, so the activity must crop
        // the photo Uri it chose itself rather than anything in the result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)

        val cropped = crop(photo, Activity.RESULT_OK)

        // The crop writes back over the taken photo's own Uri, and that same Uri is handed back as
        // the result data.
        assertEquals(photo, cropped)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(cropped, shadowOf(activity).resultIntent.data)
    }

    @Test
    fun pickedPhotoIsCroppedToAFileAndCancelEndsWithoutResult() {
        activity.findViewById<RadioButton>(R.id.rb_album).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))

        // Even when the crop is cancelled, its target must be a file Uri, not the content Uri that
        // was picked. The activity then finishes with RESULT_CANCELED.
        assertEquals("file", crop(picked, Activity.RESULT_CANCELED).scheme)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
