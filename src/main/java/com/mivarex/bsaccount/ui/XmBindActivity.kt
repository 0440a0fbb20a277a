/*
 * Offers a user signed in with a Xiaomi account the choice of binding it to a shark account, and
 * returns the outcome to the caller as an activity result. The Xiaomi unionId, nickname and avatar
 * come from intent extras, and a from=provision extra hides the Up button and keeps the skip link
 * visible. The bind button hands control to the presenter, while showBindDialog, goToBindShark and
 * the result methods are View callbacks invoked from outside this class. Choosing another account
 * launches PrepareLoginActivity and waits for a broadcast that carries the final result. Skipping
 * or a direct bind returns RESULT_OK with bind_success true, while Up or Back return
 * RESULT_CANCELED.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity
import android.app.ActionBar
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.phone.PrepareLoginActivity
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.view.CircleImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide

class XmBindActivity : BaseMiActivity(), XmBindContract.View {
    companion object {
        const val TAG = "XmBindActivity"
    }

    /**
     * Nothing in this class assigns it; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mPresenter: XmBindContract.Presenter

    //小米用户UnionId
    private var unionId: String?= null
    //小米用户昵称
    private var nickName: String?= null
    private var avatar: String?= null

    //是否由provision跳转过来
    private var fromProvision:Boolean = false

    /**
     * Becomes non-null once goToBindShark registers it; the null check stops a second registration
     * and guards unregistering in onDestroy.
     */
    private var bindBroadcastReceiver: BroadcastReceiver?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xm_bind)
        XmBindPresenter(this, Injection.provideAccountRepository(applicationContext))

        initData()
        initView()
    }

    private fun initData() {
        intent?.let {
            // Calling equals on the literal treats a missing extra as false instead of throwing.
            fromProvision = "provision".equals(it.getStringExtra("from"))
            unionId = it.getStringExtra("unionId")
            nickName = it.getStringExtra("nickName")
            avatar = it.getStringExtra("avatar")
        }
    }

    private fun initView() {
        val actionBar: ActionBar?= actionBar
        // From provision the Up button is hidden and the title is blank spaces; only this branch
        // leaves the skip link visible.
        if (fromProvision) {
            actionBar?.setDisplayHomeAsUpEnabled(false)
            actionBar?.title = "  "
        }
        else {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.title = getString(R.string.bind_shark)
            findViewById<TextView>(R.id.tv_jump).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_user).text = getString(R.string.hello_xiaomi_user, nickName)
        findViewById<TextView>(R.id.tv_nickname_xiaomi).text = nickName
        // With no avatar URL the image set in the layout stays; otherwise the Xiaomi icon covers
        // both loading and failure.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this)
                .load(avatar)
                .placeholder(R.drawable.icon_xiaomi)
                .error(R.drawable.icon_xiaomi)
                .into(findViewById<CircleImageView>(R.id.iv_avatar_xiaomi))
        }

        DisplayUtils.setCommonOperationBtnStyle(this, findViewById<TextView>(R.id.tv_bind_shark))
        findViewById<TextView>(R.id.tv_bind_shark).setOnClickListener { mPresenter.startBind() }
        findViewById<TextView>(R.id.tv_jump).setOnClickListener { jumpAndFinish() }

        adaptViewInLargeFontMode()
    }

    /**
     * Asks whether to bind the Xiaomi account to the existing account identified by phone and
     * avatar, or to sign in to another one; each choice dismisses the dialog after starting its
     * action.
     */
    override fun showBindDialog(phone: String, avatar: String) {
        var dialog: AlertDialog = AlertDialog.Builder(this).create()
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_bind_shark_choose, null)
        dialog.setView(view)
        dialog.setCanceledOnTouchOutside(true)

        val loggInOther: TextView = view.findViewById<TextView>(R.id.tv_loggin_other)
        val loggInDirectly: TextView = view.findViewById<TextView>(R.id.tv_loggin_directly)
        val avatarIv: CircleImageView = view.findViewById<CircleImageView>(R.id.iv_avatar_shark)
        val phoneTv: TextView = view.findViewById<TextView>(R.id.tv_phone_number)
        phoneTv.text = phone
        Glide.with(this)
            .load(avatar)
            .placeholder(R.drawable.user_avatar_default)
            .error(R.drawable.user_avatar_default)
            .into(avatarIv)
        //点击登录其他账号
        loggInOther.setOnClickListener {
            goToBindShark()
            dialog.dismiss()
        }

        //点击直接登录，绑定小米账号
        loggInDirectly.setOnClickListener {
            mPresenter.bindXiaomi(unionId, nickName)
            dialog.dismiss()
        }

        // Turns the plain AlertDialog into a bottom-anchored sheet with its own background; these
        // settings are applied before show.
        var window: Window?= dialog.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawable(getDrawable(R.drawable.bg_dialog_bottom))
        dialog.show()
    }

    override fun goToBindShark() {
        val intent = Intent(this, PrepareLoginActivity::class.java)
        // Marks the launch as a bind request and forwards the Xiaomi identity this screen
        // received.
        intent.putExtra("req_type", 1)
        intent.putExtra("unionId", unionId)
        intent.putExtra("nickName", nickName)
        intent.putExtra("avatar", avatar)
        intent.putExtra("_bsapi_authcmd_req_view_status", 1)
        startActivity(intent)

        // Registered after the login screen is launched, so it keeps listening while this activity
        // sits in the background, until onDestroy removes it.
        registerBindPostResultBroadcastReceiver()
    }

    private fun registerBindPostResultBroadcastReceiver() {
        // Repeated taps on "log in other" launch the login screen again but never add a second
        // receiver.
        if (bindBroadcastReceiver != null) {return}

        bindBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent?) {
                // The extra is only logged here; the whole broadcast intent becomes the result
                // data, so the caller reads bind_success and any other extras from it.
                var bindSuccess: Any?= data?.extras?.get("bind_success")
                Log.e(TAG, "RESULT_OK: ${bindSuccess}")
                //绑定结果返回
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

        // RECEIVER_NOT_EXPORTED stops other apps from delivering this action; ContextCompat
        // applies the flag on platform versions that support it.
        ContextCompat.registerReceiver(
            this,
            bindBroadcastReceiver,
            IntentFilter("com.mivarex.bsaccount.broadcast.ACTION.BIND.ACCOUNT.POST_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun toastBindSuccess() {
        ToastUtils.showShort(R.string.bind_success)
    }

    override fun toastBindFailed(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastAccountInfoError() {
        ToastUtils.showShort(R.string.account_info_error)
    }

    //点击了取消绑定操作
    override fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    //点击了跳过绑定，跳过绑定也按绑定成功返回
    override fun jumpAndFinish() {
        // The caller cannot tell skipping apart from bindSuccessBack, because both return
        // identical data.
        val data = Intent()
        data.putExtra("bind_success", true)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    //点击直接绑定成功
    override fun bindSuccessBack() {
        var data = Intent()
        data.putExtra("bind_success", true)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Up is handled as a cancel instead of navigating to a parent screen.
     */
    override fun onNavigateUp(): Boolean {
        cancelAndFinish()
        return true
    }

    override fun onBackPressed() {
        // The result is set before super so that it is already in place when the default handler
        // closes the activity.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        bindBroadcastReceiver?.run {
            // Only runs if goToBindShark registered the receiver; unregistering one that was never
            // registered would throw IllegalArgumentException.
            unregisterReceiver(this)
        }
    }

    private fun adaptViewInLargeFontMode() {
        // Only scales above 1.1 move the views: 1.15 applies the larger margins, while exactly 1.1
        // keeps the layout defaults. The casts assume each view's parent is a RelativeLayout.
        if (resources.configuration.fontScale > 1.1F) {
            //适配icon容器位置
            var llIconParams: RelativeLayout.LayoutParams = findViewById<LinearLayout>(R.id.ll_icon_container).layoutParams as RelativeLayout.LayoutParams
            llIconParams.topMargin = resources.getDimensionPixelSize(R.dimen.icon_container_top_margin_large_font)
            findViewById<LinearLayout>(R.id.ll_icon_container).layoutParams = llIconParams

            //适配欢迎tv位置
            val tvBindUserParams = findViewById<TextView>(R.id.tv_user).layoutParams as RelativeLayout.LayoutParams
            tvBindUserParams.topMargin = resources.getDimensionPixelSize(R.dimen.tv_bind_user_top_margin_large_font)
            findViewById<TextView>(R.id.tv_user).layoutParams = tvBindUserParams

            //适配绑定按钮位置
            val bindBtnParams = findViewById<TextView>(R.id.tv_bind_shark).layoutParams as RelativeLayout.LayoutParams
            bindBtnParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.bind_shark_btn_bottom_margin)
            findViewById<TextView>(R.id.tv_bind_shark).layoutParams = bindBtnParams
        }
    }

    override fun finish() {
        super.finish()
        // Zero animation ids remove the exit transition for every finish call in this class,
        // including those from the receiver and the result methods.
        overridePendingTransition(0,0)
    }
}
