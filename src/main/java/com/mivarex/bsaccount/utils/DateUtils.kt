/*
 * Formats dates as year, month and day text through one shared formatter that uses the device's
 * default locale.
 */
package com.mivarex.bsaccount.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    val ymd_simplified = SimpleDateFormat(
        "yyyy年MM月dd日",
        Locale.getDefault()
    )
    fun formatDateYmd(date: Date): String {
        return ymd_simplified.format(date)
    }
}
