/*
 * Uses the same bottom-sheet wrapper pattern as the single-confirm helper, but shows only a
 * message and a confirm button. It also controls back-press cancelling and reports whether the
 * sheet is on screen. The property initializers inflate and look up the views before init attaches
 * the content view, so every setter works right after construction, whether before or after
 * show().
 */
package com.mivarex.bsaccount.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class SingleMessageConfirmDialogHelper  (private val mContext: Context) {
    private var alertDialog: BottomSheetDialog = BottomSheetDialog(mContext, R.style.BottomSheetDialog)
    private var contentView: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_single_message_confirm, null)
    private var contentTv: TextView= contentView.findViewById(R.id.tv_content)
    private var confirmBtn: Button = contentView.findViewById(R.id.tv_confirm)

    init {
        alertDialog.setContentView(contentView)
    }

    fun setCanceledOnTouchOutside(cancel: Boolean){
        this.alertDialog.setCanceledOnTouchOutside(cancel)
    }

    fun setCancelable(flag: Boolean){
        this.alertDialog.setCancelable(flag)
    }

    fun setMessage(text: CharSequence){
        this.contentTv.text=text
    }
    fun show() {
        alertDialog.show()

    }

    fun dismiss() {
        alertDialog.dismiss()
    }
    /**
     * Reads the dialog's own flag, because the helper keeps no visibility state of its own.
     */
    fun isShowing() : Boolean {
        return alertDialog.isShowing
    }

    interface OnClickListener {
        fun onConfirmClick()
    }

    private class ConfirmClickListener constructor(confirmClickListener: OnClickListener) : View.OnClickListener {
        private var confirmClickListener: OnClickListener? = null

        init {
            this.confirmClickListener = confirmClickListener
        }
        override fun onClick(v: View?) {
            confirmClickListener?.onConfirmClick()
        }
    }

    /**
     * A confirm tap only forwards to the listener and leaves the sheet open. Call dismiss() inside
     * onConfirmClick to close it.
     */
    fun setOnConfirmClickListener(clickListener: OnClickListener) {
        confirmBtn.setOnClickListener(ConfirmClickListener(clickListener))
    }

}
