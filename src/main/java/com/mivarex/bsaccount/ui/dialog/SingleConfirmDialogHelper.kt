/*
 * Wraps a bottom sheet with a title, a message and a single confirm button, all built when the
 * helper is constructed. The property initializers inflate the layout and look up its views in
 * declaration order, and init then installs that view. Callers set the text, attach a listener and
 * call show().
 */
package com.mivarex.bsaccount.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class SingleConfirmDialogHelper(private val mContext: Context) {
    private val alertDialog: BottomSheetDialog = BottomSheetDialog(mContext, R.style.BottomSheetDialog)
    private val contentView: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_msg_single_confirm, null)
    private var titleTv: TextView= contentView.findViewById(R.id.tv_title)
    private var contentTv: TextView=contentView.findViewById(R.id.tv_content)
    private var confirmBtn: Button = contentView.findViewById(R.id.tv_confirm)

    init {
        alertDialog.setContentView(contentView)
    }

    fun setCanceledOnTouchOutside(cancel: Boolean){
        this.alertDialog.setCanceledOnTouchOutside(cancel)
    }

    fun setTitle(text : CharSequence){
        this.titleTv.text = text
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

    interface OnClickListener {
        fun onConfirmClick()
    }

    /**
     * Adapts the helper's OnClickListener to View.OnClickListener. The stored reference comes from
     * a non-null parameter, so the safe call always reaches onConfirmClick.
     */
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
     * Replaces any earlier listener on the button. A confirm tap does not dismiss the sheet, so
     * the listener must call dismiss() itself to close it.
     */
    fun setOnConfirmClickListener(clickListener: OnClickListener) {
        confirmBtn.setOnClickListener(ConfirmClickListener(clickListener))
    }

}
