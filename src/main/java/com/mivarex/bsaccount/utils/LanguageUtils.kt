package com.mivarex.bsaccount.utils

import android.content.Context
import java.util.Locale

object LanguageUtils {
    /**
     * True when the app's current locale is English.
     */
    fun isEnLocale(context: Context): Boolean {
        return context.resources.configuration.locales[0].language == Locale.ENGLISH.language
    }
}
