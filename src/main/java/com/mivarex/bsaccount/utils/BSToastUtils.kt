/*
 * Shows short or long toasts, from either a string or a string resource, using the application
 * context held by ApplicationDelegate. It shows them only when inDebugMode() returns true.
 */
package com.mivarex.bsaccount.utils

import android.widget.Toast
import com.mivarex.bsaccount.ApplicationDelegate

object BSToastUtils {

    fun showToastInDebug(text: String) {
        if (inDebugMode()) {
            Toast.makeText(ApplicationDelegate.app, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showToastInDebug(resId: Int) {
        if (inDebugMode()) {
            Toast.makeText(ApplicationDelegate.app, ApplicationDelegate.app.getText(resId), Toast.LENGTH_SHORT).show()
        }
    }

    fun showToastLongInDebug(text: String) {
        if (inDebugMode()) {
            Toast.makeText(ApplicationDelegate.app, text, Toast.LENGTH_LONG).show()
        }
    }

    fun showToastLongInDebug(resId: Int) {
        if (inDebugMode()) {
            Toast.makeText(ApplicationDelegate.app, ApplicationDelegate.app.getText(resId), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Always returns false here, so none of the four show methods above displays anything.
     */
    fun inDebugMode(): Boolean {
        return false
    }
}
