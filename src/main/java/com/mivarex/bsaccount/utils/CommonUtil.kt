/*
 * Holds static helpers for the account screens: a name-character check, a process-wide server time
 * string, locale-dependent agreement and privacy URLs, and a text view setup that turns parts of
 * the policy sentence into links. setUserAgreementTextView relies on the two URL getters and on
 * LanguageUtils.isEnLocale. That single locale test decides both which URLs are used and which
 * character ranges become links.
 */
package com.mivarex.bsaccount.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.blankj.utilcode.util.AppUtils
import java.util.Locale
import java.util.regex.Pattern

class CommonUtil {

    companion object {
        private var regEx = "[^a-zA-Z0-9_\u4E00-\u9FA5]"// 正则表达式，除字母、数字、下划线、中文外的字符
        private val p = Pattern.compile(regEx)

        /**
         * Replaces every disallowed character with a space, trims the result and reports whether
         * the string changed, so it returns true when the name contains any such character. For
         * example, "Tom_1" stays unchanged and gives false, while "Tom!" becomes "Tom" and gives
         * true.
         */
        fun checkNameCharacter(str: String) : Boolean {
            val m = p.matcher(str)
            val  tmp = m.replaceAll(" ").trim()
            return str!=tmp
        }

        /**
         * Plain companion state shared across the process; the property below reads and writes it
         * with no validation.
         */
        private var servertime = ""
        var serverTimeStamp : String
            get()= servertime
            set(time){
                servertime = time
            }

        /**
         * Any locale that isEnLocale rejects gets the zh_CN page, not only Chinese locales.
         */
        fun getUserAgreementUrl(context: Context): String {
            return if (LanguageUtils.isEnLocale(context)) {
                "https://docs.vendor.example/res/doc/eula_account.html?region=default&lang=en_US"
            } else {
                "https://docs.vendor.example/res/doc/eula_account.html?region=default&lang=zh_CN"
            }
        }

        fun getPrivacyPolicyUrl(context: Context): String {
            return if (LanguageUtils.isEnLocale(context)) {
                "https://docs.vendor.example/res/doc/privacy_account.html?region=default&lang=en_US"
            } else {
                "https://docs.vendor.example/res/doc/privacy_account.html?region=default&lang=zh_CN"
            }
        }

        /**
         * Joins language and country with an underscore, or returns the language alone when the
         * country is empty. English (US) gives "en_US", and a language-only French locale gives
         * "fr".
         */
        fun getLocaleString(locale: Locale) : String {
            var localStr = locale.language
            val country = locale.country
            if (!TextUtils.isEmpty(country)) {
                localStr = String.format("%s_%s", locale.language, country)
            }
            return localStr
        }

        fun setUserAgreementTextView(activity: Activity, textView: TextView){
            val policyStr = activity.getString(R.string.policy)
            val spannableString = SpannableString(policyStr)
            val userAgreementUrl = getUserAgreementUrl(activity)
            val privacyPolicyUrl = getPrivacyPolicyUrl(activity)
            // The span offsets are half-open character ranges into R.string.policy, so they must
            // match that string's wording in each locale. setSpan throws IndexOutOfBoundsException
            // if an end offset goes past the string's length.
            if (LanguageUtils.isEnLocale(activity)) {
                spannableString.setSpan(
                        DisplayUtils.getClickSpanForHyperText(
                                activity,
                                userAgreementUrl
                        ), 22, 37,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                        DisplayUtils.getClickSpanForHyperText(
                                activity,
                                privacyPolicyUrl
                        ),
                        41, 55,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                spannableString.setSpan(
                        DisplayUtils.getClickSpanForHyperText(activity, userAgreementUrl),
                        12,
                        16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                        DisplayUtils.getClickSpanForHyperText(
                                activity,
                                privacyPolicyUrl
                        ),
                        17,
                        21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            textView.text = spannableString
            // LinkMovementMethod makes the text view pass taps to the clickable spans. The
            // transparent highlight hides the background that would otherwise flash on the tapped
            // range.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.highlightColor = Color.TRANSPARENT
        }

        /**
         * Returns whether the package named below is installed on the device.
         */
        fun showXiaomiLoginEntry(): Boolean{
            return  AppUtils.isAppInstalled("com.mivarex.account")
        }
    }
}
