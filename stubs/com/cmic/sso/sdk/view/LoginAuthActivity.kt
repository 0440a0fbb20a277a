// Stand-in for the carrier one-tap sign-in SDK's auth page (not the real SDK): the app's content
// view with the masked number, a login button and the privacy checkbox. The app reads the
// checkbox through the field named "p".
package com.cmic.sso.sdk.view

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.cmic.sso.sdk.auth.AuthnHelper

class LoginAuthActivity : Activity() {
    lateinit var p: CheckBox
    private val helper by lazy { AuthnHelper.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper.page = this
        val config = helper.themeConfig
        config.statusBarColor?.let { window.statusBarColor = it }
        val number = TextView(this).apply {
            text = helper.maskedNumber()
            setTextColor(config.numberColor)
            textSize = config.numberSize.toFloat()
            if (config.numberBold) typeface = Typeface.DEFAULT_BOLD
        }
        val loginButton = Button(this).apply {
            text = config.logBtnText
            setTextColor(config.logBtnTextColor)
            textSize = config.logBtnTextSize.toFloat()
            if (config.logBtnTextBold) typeface = Typeface.DEFAULT_BOLD
            setOnClickListener { onLoginClick() }
        }
        p = CheckBox(this).apply {
            text = config.privacyText
            isChecked = config.privacyState
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(number)
            addView(loginButton)
            addView(p)
        }
        setContentView(FrameLayout(this).apply {
            config.authContentView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view)
            }
            addView(column)
        })
    }

    private fun onLoginClick() {
        if (p.isChecked) {
            helper.login(this)
        } else {
            Toast.makeText(this, helper.themeConfig.checkTipText, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        helper.cancel()
        super.onBackPressed()
    }

    override fun onDestroy() {
        if (helper.page === this) helper.page = null
        super.onDestroy()
    }
}
