/*
 * Collects a name and an ID number, checks them on the device, and hands them to
 * RealNameVerifyPresenter. The activity creates that presenter in onCreate, and the presenter's
 * constructor sets itself as mPresenter. The presenter answers through the View callbacks.
 * onVerifySuccess sends the birthday both to the IAccountAuthResponse binder taken from the
 * launching intent and back as the activity result. onVerifyFailed turns both fields red until the
 * next edit. Cancel, back and navigate-up all go through verifyCanceled, which reports
 * ERROR_CANCEL to the binder and RESULT_CANCELED to the caller before finishing.
 */
package com.mivarex.bsaccount.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.mivarex.bsaccount.IAccountAuthResponse
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.utils.LanguageUtils
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils

class RealNameVerifyActivity : BaseMiActivity(),
        RealNameVerifyContract.View {

    /**
     * Callback the launcher passes in as a binder. It stays null when the intent carries none, and
     * then results are only logged and set as the activity result.
     */
    private var authResponse: IAccountAuthResponse? = null

    /**
     * True while the fields show the red failure colour. It lets the text watcher restore the grey
     * colour once per failure instead of on every keystroke.
     */
    private var validateError = false

    override lateinit var mPresenter: RealNameVerifyContract.Presenter

    companion object {
        private const val TAG = "RealNameVerifyActivity"
        private const val KEY_AUTH_RESPONSE = "auth_response"
        private const val KEY_BIRTHDAY = "birthday"

        const val ERROR_CANCEL = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_name_verify)

        // Building the presenter sets mPresenter through its init block, so this must run before
        // initView wires the verify button.
        RealNameVerifyPresenter(this, Injection.provideAccountRepository(applicationContext))

        initData()
        initView()

        Log.i(TAG, "onCreate")
    }

    private fun initData() {
        intent?.let {
            // Wraps the raw binder from the KEY_AUTH_RESPONSE extra in the AIDL proxy; a missing
            // extra leaves authResponse null.
            it.extras?.getBinder(KEY_AUTH_RESPONSE)?.let { binder ->
                authResponse = IAccountAuthResponse.Stub.asInterface(binder)
            }
        }
    }

    private fun initView() {
        run {
            findViewById<TextView>(R.id.tv_game_verify_notice).text= Html.fromHtml(getString(R.string.game_real_name_verify_notice_2), Html
                    .FROM_HTML_MODE_LEGACY)

        }
        findViewById<Button>(R.id.btn_verify_cancel).setOnClickListener {
            verifyCanceled()
        }

        findViewById<Button>(R.id.btn_verify_now).setOnClickListener {
            verify()
        }

        // Both fields share one watcher, so typing in either one resets the colours of both after
        // a failed check.
        object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                if (validateError) {
                    findViewById<EditText>(R.id.et_name)
                            .setTextColor(getColor(R.color.grey_80ffffff))
                    findViewById<EditText>(R.id.et_id_card)
                            .setTextColor(getColor(R.color.grey_80ffffff))

                    validateError = false
                }
            }
        }.also {
            findViewById<EditText>(R.id.et_name).addTextChangedListener(it)
            findViewById<EditText>(R.id.et_id_card).addTextChangedListener(it)
        }

        if (LanguageUtils.isEnLocale(this)) {
            SpannableString(getString(R.string.real_name_verify_notice)).also {
                // Italicises characters 17 through 67 of the notice, since the end offset 68 is
                // exclusive; the span is only set under the English locale.
                it.setSpan(StyleSpan(Typeface.ITALIC), 17, 68, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.tv_prevent_addiction).run {
                    text = it
                }
            }
        }
    }

    private fun verify() {
        Log.i(TAG, "verify")

        // Both inputs are trimmed first, so a name made only of spaces counts as empty and shows
        // the enter-info toast.
        findViewById<EditText>(R.id.et_name).text.toString().trim().also { name ->
            findViewById<EditText>(R.id.et_id_card).text.toString().trim().also { id ->

                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) {
                    toastEnterVerifyInfo()

                    return
                }

                // Only ID numbers that pass RegexUtils.isIDCard18 reach the presenter; anything
                // else, such as a 15-digit number, stops here with a format toast.
                if (!RegexUtils.isIDCard18(id)) {
                    toastIDCardNotCorrect()

                    return
                }

                mPresenter.verify(name, id)
            }
        }
    }

    override fun onVerifySuccess(birthday: String) {
        Log.i(TAG, "onVerifySuccess")

        Bundle().apply {
            putString(KEY_BIRTHDAY, birthday)

            // The elvis branch runs only when no callback binder was supplied, so the birthday
            // then reaches the caller only through the result intent below.
            authResponse?.onResult(this) ?: Log.i(TAG, "authResponse is null")
        }

        Intent().also {
            it.putExtra(KEY_BIRTHDAY, birthday)

            setResult(Activity.RESULT_OK, it)
        }

        close()
    }

    override fun onVerifyFailed() {
        Log.i(TAG, "onVerifyFailed")

        findViewById<EditText>(R.id.et_name).setTextColor(getColor(R.color
                .red_ff0020))
        findViewById<EditText>(R.id.et_id_card).setTextColor(getColor(R.color.red_ff0020))

        validateError = true
    }

    override fun verifyCanceled() {
        Log.i(TAG, "verifyCanceled")

        authResponse?.onError(ERROR_CANCEL, "user cancel") ?: Log.i(TAG, "authResponse is null")

        setResult(Activity.RESULT_CANCELED)

        close()
    }

    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_not_connected_try_later)
    }

    override fun toastEnterVerifyInfo() {
        ToastUtils.showShort(R.string.enter_verify_info_please)
    }

    override fun toastVerifyNotPassed() {
        ToastUtils.showShort(R.string.real_name_verify_not_passed)
    }

    override fun toastIDCardNotCorrect() {
        ToastUtils.showShort(R.string.id_number_format_wrong)
    }

    override fun toastNotLoggedIn() {
        ToastUtils.showShort(R.string.no_login)
    }

    override fun close() {
        finish()
    }

    /**
     * Back counts as an explicit cancel, so the caller's callback still receives ERROR_CANCEL
     * before the activity finishes.
     */
    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")

        verifyCanceled()
    }

    override fun onNavigateUp(): Boolean {
        Log.i(TAG, "onNavigateUp")

        verifyCanceled()

        // Returning true marks up-navigation as handled once verifyCanceled has already finished
        // the activity.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.i(TAG, "onDestroy")
    }
}
