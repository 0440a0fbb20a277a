/*
 * Shows a bottom sheet that the user cannot dismiss by accident, asking them to confirm unbinding
 * a third-party account, and reports the choice through two callbacks. The init block inflates the
 * layout and fills the title and body for the given platform before the dialog is created.
 * onCreate runs later, when the dialog is first shown, and wires the cancel and confirm buttons.
 * Each button dismisses the sheet and then calls its callback, closeRun or nextRun, so one tap
 * runs exactly one of them.
 */
package com.mivarex.bsaccount.ui.dialog

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * platform is a plain constructor parameter that only init reads. closeRun defaults to a no-op, so
 * callers that need no cancel handling can leave it out.
 */
class QueryBindPhoneDialog constructor(
        private val activity: Activity,
        private val nextRun: () -> Unit,
        private val closeRun: () -> Unit = {},
        platform: Int
) : BottomSheetDialog(activity, R.style.BottomSheetDialog) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val closeBtn = findViewById<Button>(R.id.tv_cancel)!!
        closeBtn.setOnClickListener {
            dismiss()
            closeRun()
        }
        val confirmBtn = findViewById<Button>(R.id.tv_confirm)!!
        confirmBtn.setOnClickListener {
            dismiss()
            nextRun()
        }
    }
    init {
        // Back presses and taps outside are both ignored, so the sheet closes only through the two
        // buttons or a dismiss() call from code.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_confirm_bind)

        // Each branch passes the same platform name once to the title format and twice to the
        // content format. Any platform value not matched here falls back to the generic third_app
        // name. setContentView above must run first, because these !! lookups throw if the views
        // are not present yet.
        if(platform==PlatformConstants.PLATFORM_XIAOMI){
            findViewById<TextView>(R.id.tv_title)!!.text = activity.getString(R.string.unbind_third_title,activity.getString(R.string.xiaomi_account))
            findViewById<TextView>(R.id.tv_content)!!.text = activity.getString(R.string.unbind_third_content,activity.getString(R.string.xiaomi_account),activity.getString(R.string.xiaomi_account))
        }else if(platform==PlatformConstants.PLATFORM_WECHAT){
            findViewById<TextView>(R.id.tv_title)!!.text = activity.getString(R.string.unbind_third_title,activity.getString(R.string.wechat))
            findViewById<TextView>(R.id.tv_content)!!.text = activity.getString(R.string.unbind_third_content,activity.getString(R.string.wechat),activity.getString(R.string.wechat))
        }else if(platform==PlatformConstants.PLATFORM_QQ){
            findViewById<TextView>(R.id.tv_title)!!.text = activity.getString(R.string.unbind_third_title,activity.getString(R.string.qq_account))
            findViewById<TextView>(R.id.tv_content)!!.text = activity.getString(R.string.unbind_third_content,activity.getString(R.string.qq_account),activity.getString(R.string.qq_account))
        }else if(platform==PlatformConstants.PLATFORM_WEIBO){
            findViewById<TextView>(R.id.tv_title)!!.text = activity.getString(R.string.unbind_third_title,activity.getString(R.string.sina_weibo))
            findViewById<TextView>(R.id.tv_content)!!.text = activity.getString(R.string.unbind_third_content,activity.getString(R.string.sina_weibo),activity.getString(R.string.sina_weibo))
        }else {
            findViewById<TextView>(R.id.tv_title)!!.text = activity.getString(R.string.unbind_third_title,activity.getString(R.string.third_app))
            findViewById<TextView>(R.id.tv_content)!!.text = activity.getString(R.string.unbind_third_content,activity.getString(R.string.third_app),activity.getString(R.string.third_app))
        }
    }

}
