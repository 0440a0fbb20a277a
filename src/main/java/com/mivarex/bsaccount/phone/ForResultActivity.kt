/*
 * Launches an activity for a result on behalf of a caller that may not be the top activity, then
 * delivers that result back to the caller. If the caller is on top, `start` uses a plain
 * `startActivityForResult`. Otherwise `start` opens this activity as a trampoline, passing three
 * extras: the caller's class name, the target's class name and the request code. `onCreate` reads
 * those extras, launches the target, and when the target returns it finishes itself and calls the
 * caller's `onActivityResult` through reflection.
 */
package com.mivarex.bsaccount.phone

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.mivarex.bsaccount.ApplicationDelegate
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.utils.ReflectionUtils

class ForResultActivity : BaseMiActivity() {

    companion object {
        /**
         * Only a caller on top of the stack can receive `onActivityResult` directly, so any other
         * caller is routed through this activity.
         */
        fun start(startActivity: Activity, infoIntent: Intent, requestCode: Int = 0) {
            if (ApplicationDelegate.getTopActivity() == startActivity) {
                startActivity.startActivityForResult(infoIntent, requestCode)
            } else {
                // Copying the intent keeps its action, data and extras, so the target still gets
                // them when `onCreate` rebuilds the launch intent.
                val intent = Intent(infoIntent)
                intent.component = ComponentName(startActivity, ForResultActivity::class.java)
                intent.putExtra("startActivity", startActivity.javaClass.name)
                // If `infoIntent` has no component, this extra is null and `onCreate` finishes
                // without launching anything.
                intent.putExtra("jumpActivity", infoIntent.component?.className)
                intent.putExtra("requestCode", requestCode)
                startActivity.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When an extra is missing or no top activity matches the caller's name, the trampoline
        // closes and no result is ever delivered.
        val startActivityName = intent.getStringExtra("startActivity") ?: return finish()
        val jumpActivityName = intent.getStringExtra("jumpActivity") ?: return finish()
        val startActivity = ApplicationDelegate.getTopActivity(startActivityName) ?: return finish()
        val requestCode = intent.getIntExtra("requestCode", 0)
        // `setClass` replaces the component that points at this class with the real target, while
        // keeping the forwarded extras.
        val intent = Intent(this.intent).setClass(this, Class.forName(jumpActivityName))
        // The launcher is registered inside `onCreate`, before the activity is started, and is
        // launched at once.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result ->
                finish()
                // A zero animation keeps the trampoline's own closing out of view.
                overridePendingTransition(0, 0)
                // Hand the result back to the original activity's onActivityResult
                ReflectionUtils.invokeMethod(
                    startActivity,
                    "onActivityResult",
                    arrayOf<Class<*>>(Int::class.java, Int::class.java, Intent::class.java),
                    arrayOf(requestCode, result?.resultCode ?: 0, result?.data)

                )
            }).launch(intent)

    }

}
