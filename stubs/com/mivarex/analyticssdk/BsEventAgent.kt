// Stand-in for the analytics SDK's event agent (not the real SDK): it records each event in
// memory (BsEventAgent.events, event id to JSON text) and sends nothing.
package com.mivarex.analyticssdk

import android.content.Context
import java.util.Collections

class BsEventAgent private constructor() {
    fun onEvent(eventId: Long, json: String) {
        events.add(eventId to json)
    }

    companion object {
        @JvmField
        val events: MutableList<Pair<Long, String>> = Collections.synchronizedList(ArrayList())
        private val instance = BsEventAgent()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
