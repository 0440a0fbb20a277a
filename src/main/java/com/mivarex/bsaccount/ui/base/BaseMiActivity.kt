package com.mivarex.bsaccount.ui.base

import androidx.activity.ComponentActivity
import miui.app.ActionBar

/**
 * Base of the app's screens: an androidx ComponentActivity (activity results) whose action bar is
 * the MIUI one.
 */
open class BaseMiActivity : ComponentActivity() {
    override fun getActionBar(): ActionBar? {
        return super.getActionBar()?.let { ActionBar(it) }
    }
}
