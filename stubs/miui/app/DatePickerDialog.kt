// Stand-in for the MIUI SDK's miui.app.DatePickerDialog (not the real SDK): an AlertDialog holding
// a DatePicker; its OK button reports the picked date to the listener.
package miui.app

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import miui.widget.DatePicker

class DatePickerDialog(
    context: Context, listener: OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int
) : AlertDialog(context) {
    val datePicker = DatePicker(getContext())

    init {
        datePicker.updateDate(year, monthOfYear, dayOfMonth)
        setView(datePicker)
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok)) { _, _ ->
            listener?.onDateSet(datePicker, datePicker.year, datePicker.month, datePicker.dayOfMonth)
        }
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), null as DialogInterface.OnClickListener?)
    }

    fun interface OnDateSetListener {
        fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }
}
