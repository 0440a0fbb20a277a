package com.mivarex.bsaccount.utils

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.ApplicationDelegate

object EventUtils {
    /** Hands the event (id and JSON text) to the analytics agent. */
    fun onEvent(eventId: Long, json: String) {
        BsEventAgent.getInstance(ApplicationDelegate.app).onEvent(eventId, json)
    }
}
