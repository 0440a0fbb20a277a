// Stand-in for MIUIX's miuix.animation.font.FontWeightProperty (not the real library): sets the
// font weight of the TextView it was made for. A level from 0 to 1 maps onto weights 100 to 900.
package miuix.animation.font

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

class FontWeightProperty(private val view: View, @Suppress("UNUSED_PARAMETER") fontType: Int) {
    fun getSpecificValue(level: Float): Float = 100f + level.coerceIn(0f, 1f) * 800f

    fun setValue(target: View?, value: Float) {
        val textView = (target ?: view) as? TextView ?: return
        textView.typeface = Typeface.create(textView.typeface, value.toInt(), false)
    }
}
