package com.mivarex.bsaccount.ui

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Builds a CaptchaObserver that watches the SMS inbox and hands each verification code to the listener.
 */
class SmsCaptcha private constructor(private val context: Context) {
    private var listener: CaptchaObserver.CaptchaListener? = null

    fun onReceive(listener: CaptchaObserver.CaptchaListener): SmsCaptcha {
        this.listener = listener
        return this
    }

    fun createAndRegister(): CaptchaObserver {
        val observer = CaptchaObserver(context, Handler(Looper.getMainLooper()))
        observer.setCaptchaListener(listener)
        observer.register()
        return observer
    }

    companion object {
        fun with(context: Context): SmsCaptcha {
            return SmsCaptcha(context)
        }
    }
}
