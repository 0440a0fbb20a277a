package com.mivarex.bsaccount.ui.base

import android.app.Activity

/**
 * Base of the screens that only hand a request on and show no action bar of their own.
 */
open class BaseActivity : Activity()
