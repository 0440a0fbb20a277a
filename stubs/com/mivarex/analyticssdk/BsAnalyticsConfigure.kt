// Stand-in for the analytics SDK's configuration (not the real SDK): it only keeps the settings
// the app makes, readable by tests. Nothing is sent anywhere.
@file:Suppress("UNUSED_PARAMETER")

package com.mivarex.analyticssdk

import android.app.Application

class BsAnalyticsConfigure private constructor() {
    var initialised = false
        private set
    var logEnable = false
        private set
    var hasUserProtocal = false
        private set
    var trackEnable = false
        private set
    var imeiEnable = false
        private set
    var pageAutoTrackEnable = true
    var widgetAutoTrackEnable = true

    fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

    fun init(app: Application) = apply { initialised = true }

    fun setHasUserProtocal(has: Boolean) {
        hasUserProtocal = has
    }

    fun setTrackEnable(enable: Boolean) {
        trackEnable = enable
    }

    fun setImeiEnable(enable: Boolean) {
        imeiEnable = enable
    }

    companion object {
        private val instance = BsAnalyticsConfigure()

        @JvmStatic
        fun getInstance(app: Application) = instance
    }
}
