package com.mivarex.bsaccount.view

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/**
 * dp to pixels on the context's display (the system's when there is no context).
 */
fun dpToPx(dp: Int, context: Context?): Int {
    val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
}
