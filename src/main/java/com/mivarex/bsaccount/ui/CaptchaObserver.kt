/*
 * Watches the SMS provider and finds the newest inbox message that holds a six-digit code in one
 * fixed message format, then hands that code and the message time to a listener. Callers set the
 * listener and then call register. After that, onChange throttles bursts of notifications and
 * queryAndCallbackCode does the lookup, until unregister stops delivery. Notifications arrive on
 * the thread of the given Handler, so the query runs there too.
 */
package com.mivarex.bsaccount.ui

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import java.util.regex.Pattern

/**
 * Description:短信监听
 *
 * 监听短信并且拿到验证码。
 */
class CaptchaObserver(private val mContext: Context, handler: Handler) :
    ContentObserver(handler) {
    interface CaptchaListener {
        fun onCaptchaReceived(code: String, date: Long)
    }

    private val TAG: String = "CaptchaObserver"

    var mCaptchaListener: CaptchaListener? = null

    var lastCallTime: Long = 0
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        // Drops calls made within one second of the last accepted call. lastCallTime only moves
        // when a call gets through, so with calls at 5000, 5600 and 6100 ms the second call is
        // dropped and the third call runs.
        if (lastCallTime > 0 && System.currentTimeMillis() - lastCallTime < 1000) {
            return
        }
        lastCallTime = System.currentTimeMillis()
        queryAndCallbackCode()
    }

    private fun queryAndCallbackCode() {
        val projection: Array<String> = arrayOf("_id", "address", "body", "read", "date")
        val selection = "body like ?" // 这里涉及到的都是硬编码，可能会存在兼容问题
        // Only inbox messages whose body contains a fixed keyword are fetched, newest first, so
        // the loop sees the latest candidate first and stops there.
        val selectionArgs: Array<String> = arrayOf("%黑鲨科技%") // 通过关键字进行查询
        val sortOrder = "date desc" // 查询结果排序

        val cursor = mContext.contentResolver.query(
            Uri.parse(SMS_URI_INBOX),
            projection,
            selection,
            selectionArgs,
            sortOrder
        ) ?: run {
            Log.w(TAG, "cursor is null")
            return
        }
        val notEmpty = cursor.moveToFirst()
        if (notEmpty) {
            do {
                val body = cursor.getString(cursor.getColumnIndex("body"))  //短信体
                // Stays 0 if the date column cannot be read, and the listener then receives 0 as
                // the time.
                var date = 0L
                try {
                    date = cursor.getLong(cursor.getColumnIndex("date")) //日期
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The whole fixed message text must match. Only the six digits in the single
                // capture group are taken, so a reworded message gives no code.
                val p = Pattern.compile("【黑鲨科技】验证码：(\\d{6})，用于黑鲨帐号登录身份验证，10分钟内有效，请勿告知他人。若非本人操作，请忽略此短信。")
                val m = p.matcher(body.toString())
                if (m.find() && m.groupCount() == 1) { //按 括号（包括内部括号）的 数量分组，我们参数中验证码的括号只有一个
                    val code = m.group(1)  //获取验证码
                    val matches = !code.isNullOrBlank() && TextUtils.isDigitsOnly(code)
                    if (matches) {
                        mCaptchaListener?.onCaptchaReceived(code, date)
                        //只要一旦发现了，就不再查询，因为第一条就是最新的信息，并且以后的信息如果不是验证码也我们无需解析
                        break
                    }
                }
            } while (cursor.moveToNext())
        } else {
            Log.w(TAG, "notEmpty is false")
        }
        if (!cursor.isClosed) {
            cursor.close()
        }
    }

    fun setCaptchaListener(listener: CaptchaListener?) {
        mCaptchaListener = listener
    }

    fun register() {
        // Passing true also reports changes under child paths such as the inbox, not only the root
        // SMS URI.
        mContext.contentResolver.registerContentObserver(URI_SMS, true, this)
    }

    fun unregister() {
        mContext.contentResolver.unregisterContentObserver(this)
    }

    companion object {
        val URI_SMS: Uri = Uri.parse("content://sms")
        const val SMS_URI_INBOX = "content://sms/inbox"
    }
}
