/*
 * Shows one already-bound third-party account and lets the user unbind it. The account arrives as
 * a parcelable AccountBindResp under KEY_BIND_INFO, and without it the screen shows a toast and
 * closes at once. initView maps the platform code to an icon and display name, fills the header
 * and tip texts, and wires the unbind button to a bottom-sheet confirmation. Confirming passes
 * unionID and platform to the presenter, and the outcome comes back through unbindSuccess,
 * toastUnbindFailed or the toast methods. On success a broadcast limited to this package is sent
 * before the screen closes.
 */
package com.mivarex.bsaccount.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mivarex.bsaccount.Constants
import com.mivarex.bsaccount.PlatformConstants
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.AccountBindResp
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.data.UserProfile
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.mivarex.bsaccount.view.CircleImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

//已绑定第三方账号的详情界面，可解除绑定
class XiaomiBoundDetailActivity : BaseMiActivity(), XiaomiBoundDetailContract.View {
    companion object {
        private const val TAG = "XiaomiBoundDetailActivity"
        /**
         * Intent extra key that callers must use for the AccountBindResp; any other key reads as
         * null and the activity closes.
         */
        const val KEY_BIND_INFO = "account_bind_info"
    }

    /**
     * Nothing in this class assigns it, and the presenter built in onCreate is not stored here;
     * reading it before it is set throws UninitializedPropertyAccessException, which the unbind
     * confirmation would trigger.
     */
    override lateinit var mPresenter: XiaomiBoundDetailContract.Presenter

    private var loginResult: LoginResult?= null

    private var userProfile: UserProfile?= null

    private var accountBindResp: AccountBindResp?= null

    /**
     * Platform display name set in initView and reused in the unbind dialog text, so initView must
     * run before the dialog can open.
     */
    private var accountType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiaomi_bound_detail)
        // Built before the extra is checked, so it exists even when the activity finishes straight
        // away.
        XiaomiBoundDetailPresenter(this, Injection.provideAccountRepository(applicationContext))

        accountBindResp = intent.getParcelableExtra<AccountBindResp>(KEY_BIND_INFO)
        if (accountBindResp == null) {
            Log.i(TAG, "received bind info is null, finish")
            toastNetworkError()
            finish()
            // Returning here keeps initData and initView from running on a finishing activity that
            // has no data.
            return
        }

        initData()
        initView()
    }

    private fun initData() {
        loginResult = Injection.provideAccountRepository(applicationContext).getAccessToken()
        userProfile = loginResult?.profile
    }

    private fun initView() {
        val actionBar = actionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        accountBindResp?.let {
            findViewById<TextView>(R.id.tv_nickname_xiaomi).text = it.nickName
            // These defaults stay when the platform matches no branch below, so an unrecognised
            // platform value shows user_avatar_default and is labelled as Xiaomi.
            var iconBackgroundId: Int = R.drawable.user_avatar_default
            accountType = getString(R.string.xiaomi)
            //1:小米 2:微信 3:QQ 4:微博
            when(it.platform) {
                PlatformConstants.PLATFORM_XIAOMI -> {
                    iconBackgroundId = R.drawable.icon_xiaomi
                    accountType = getString(R.string.xiaomi)
                }
                PlatformConstants.PLATFORM_QQ -> {
                    iconBackgroundId = R.drawable.icon_qq
                    accountType = getString(R.string.qq_account)
                }
                PlatformConstants.PLATFORM_WEIBO -> {
                    iconBackgroundId = R.drawable.icon_weibo
                    accountType = getString(R.string.sina_weibo)
                }
                PlatformConstants.PLATFORM_WECHAT -> {
                    iconBackgroundId = R.drawable.icon_wechat
                    accountType = getString(R.string.wechat)
                }
            }

            actionBar?.title = getString(R.string.bind_page_title, accountType)

            // A non-empty avatar URL is loaded with the platform icon as both placeholder and
            // error image, so a failed download still shows the platform; an empty or null URL
            // shows the icon directly.
            if (!TextUtils.isEmpty(it.avatar)) {
                Glide.with(this)
                    .load(it.avatar)
                    .placeholder(iconBackgroundId)
                    .error(iconBackgroundId)
                    .into(findViewById<CircleImageView>(R.id.iv_avatar_xiaomi))
            }
            else {
                findViewById<CircleImageView>(R.id.iv_avatar_xiaomi).setImageDrawable(getDrawable(iconBackgroundId))
            }

            findViewById<TextView>(R.id.tv_user).text = getString(R.string.account_bound_succeed_tip, accountType)
            findViewById<TextView>(R.id.tv_account_uses).text = getString(R.string.shark_bind_notice_3, accountType)
        } ?: let {Log.i(TAG, "bind info is null")}


        // Only opens the confirmation sheet; the request itself is sent from the sheet's confirm
        // button.
        findViewById<Button>(R.id.btn_unbind).setOnClickListener { showUnbindDialog() }
    }

    private fun showUnbindDialog() {
        var dialog: BottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_msg_confirm, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)

        val title = view.findViewById<TextView>(R.id.tv_title)
        val content = view.findViewById<TextView>(R.id.tv_content)
        val cancel = view.findViewById<Button>(R.id.tv_cancel)
        val confirm = view.findViewById<Button>(R.id.tv_confirm)

        title.text = getString(R.string.unbind_confirm)
        content.text = getString(R.string.unbind_tip, accountType)
        cancel.setOnClickListener { dialog.dismiss() }
        confirm.setOnClickListener {
            dialog.dismiss()

            // Finishes if the bind info is gone; onCreate already closes the screen when it was
            // never supplied.
            accountBindResp?.let {
                mPresenter.unbindThird(it.unionID, it.platform)
            } ?: finish()
        }
        dialog.show()
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    override fun toastMsg(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun unbindSuccess() {
        // setPackage limits delivery to receivers inside this app's own package.
        sendBroadcast(Intent(Constants.BROADCAST_ACTION_BIND_ACCOUNT_CHANGE).setPackage(packageName))
        finish()
    }

    override fun toastUnbindFailed() {
        ToastUtils.showShort(R.string.unbind_failed)
    }
}
