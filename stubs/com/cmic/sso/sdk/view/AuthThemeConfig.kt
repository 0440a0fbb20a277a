// Stand-in for the carrier one-tap sign-in SDK's AuthThemeConfig (not the real SDK): the look of
// LoginAuthActivity. Placement, image and privacy-text styling settings are accepted and not applied.
@file:Suppress("UNUSED_PARAMETER")

package com.cmic.sso.sdk.view

import android.graphics.Color
import android.view.View

class AuthThemeConfig private constructor() {
    internal var authContentView: View? = null
    internal var statusBarColor: Int? = null
    internal var numberColor = Color.BLACK
    internal var numberSize = 18
    internal var numberBold = false
    internal var logBtnText = "Log in with this number"
    internal var logBtnTextColor = Color.WHITE
    internal var logBtnTextSize = 15
    internal var logBtnTextBold = false
    internal var logBtnClickListener: LoginClickListener? = null
    internal var checkTipText = "Please agree to the terms first"
    internal var privacyText = ""
    internal var privacyState = false

    class Builder {
        private val config = AuthThemeConfig()

        fun setAuthContentView(view: View) = apply { config.authContentView = view }
        fun setStatusBar(color: Int, lightColor: Boolean) = apply { config.statusBarColor = color }
        fun setNumberColor(color: Int) = apply { config.numberColor = color }
        fun setNumberSize(size: Int, bold: Boolean) = apply {
            config.numberSize = size
            config.numberBold = bold
        }
        fun setNumFieldOffsetY(offsetY: Int) = this
        fun setLogBtnImgPath(imgPath: String) = this
        fun setLogBtn(width: Int, height: Int) = this
        fun setLogBtnMargin(marginLeft: Int, marginRight: Int) = this
        fun setLogBtnOffsetY(offsetY: Int) = this
        fun setLogBtnText(text: String, color: Int, size: Int, bold: Boolean) = apply {
            config.logBtnText = text
            config.logBtnTextColor = color
            config.logBtnTextSize = size
            config.logBtnTextBold = bold
        }
        fun setLogBtnClickListener(listener: LoginClickListener) = apply { config.logBtnClickListener = listener }
        fun setPrivacyText(size: Int, baseColor: Int, clauseColor: Int, gravityCenter: Boolean, bold: Boolean) = this
        fun setCheckBoxImgPath(checkedImgPath: String, uncheckedImgPath: String, width: Int, height: Int) = this
        fun setCheckTipText(text: String) = apply { config.checkTipText = text }
        fun setCheckBoxLocation(location: Int) = this
        fun setPrivacyOffsetY_B(offsetY: Int) = this
        fun setPrivacyMargin(marginLeft: Int, marginRight: Int) = this
        fun setPrivacyState(checked: Boolean) = apply { config.privacyState = checked }
        fun setPrivacyBookSymbol(bookSymbol: Boolean) = this

        /** The clause names and links are not made clickable; "$$" markers are dropped. */
        fun setPrivacyAlignment(
            text: String, clause1: String?, url1: String?, clause2: String?, url2: String?,
            clause3: String?, url3: String?, clause4: String?, url4: String?
        ) = apply { config.privacyText = text.replace("$$", "") }

        fun build() = config
    }
}
