package com.mivarex.bsaccount.ui.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.CommonUtil
import com.mivarex.bsaccount.utils.Utils

/**
 * Asks the user to agree to the user agreement and privacy policy. Agreeing is kept (Utils) and
 * runs onAgree, also at once when the user agreed before; disagreeing or back runs onDisagree.
 */
class UserAgreeDialog(private val activity: Activity, private val onAgree: () -> Unit, private val onDisagree: () -> Unit) {

    fun show() {
        if (Utils.isUserAgreed()) return onAgree()
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_msg_confirm, null)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.user_agreement_title)
        CommonUtil.setUserAgreementTextView(activity, view.findViewById(R.id.tv_content))
        view.findViewById<Button>(R.id.tv_cancel).apply { setText(R.string.disagree) }.setOnClickListener { dialog.cancel() }
        view.findViewById<Button>(R.id.tv_confirm).apply { setText(R.string.agree) }.setOnClickListener {
            Utils.setUserAgreed(true)
            dialog.dismiss()
            onAgree()
        }
        dialog.setOnCancelListener { onDisagree() }
        dialog.setContentView(view)
        dialog.show()
    }
}
