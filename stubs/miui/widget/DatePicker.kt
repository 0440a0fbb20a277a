// Stand-in for the MIUI SDK's miui.widget.DatePicker (not the real SDK): the framework DatePicker.
package miui.widget

import android.content.Context

class DatePicker(context: Context) : android.widget.DatePicker(context)
