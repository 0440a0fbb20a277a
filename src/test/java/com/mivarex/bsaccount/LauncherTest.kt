/*
 * Opens UserInformationActivity with nobody logged in and follows the intent it starts to
 * SimpleLoginActivity. Once the login screen is set up, printScreen walks the visible view tree
 * and prints the ids and texts it finds. Then screenshot draws the decor view into
 * target/screen.png. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.mivarex.bsaccount

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mivarex.bsaccount.ui.SimpleLoginActivity
import com.mivarex.bsaccount.ui.UserInformationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the launcher in its host, against the server stand-in. Also the README's start command
 * (`mvn -B test -Dtest=LauncherTest`): it prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest : WithAccountServer() {

    @Test
    fun launcherLoggedOutOpensTheLoginScreen() {
        val home = Robolectric.buildActivity(UserInformationActivity::class.java).setup().get()

        // When logged out, the home screen starts the login screen during setup;
        // nextStartedActivity takes that intent from the shadow.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(SimpleLoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(SimpleLoginActivity::class.java, next).setup().get()
        TestSupport.idleUntil { true }
        printScreen(login)
        screenshot(login, File("target/screen.png"))
    }

    /**
     * Walks the tree depth first. A hidden view is skipped together with all of its children.
     */
    private fun printScreen(activity: Activity) {
        println("Resumed: ${activity.javaClass.name}, title \"${activity.title}\"")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            // Views whose ids have no resource entry make the name lookup throw, so the lookup is
            // wrapped and falls back to null.
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
            // Only views with an id name or non-empty text are printed, indented two spaces per
            // level, and their children are walked either way.
            if (id != null || text != null) println("  ".repeat(depth) + "${v.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Width and height are kept at 1 or more because createBitmap rejects zero sizes, which a
        // view that has not been laid out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory is created if it is missing. The quality value 100 has no effect
        // for PNG.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
