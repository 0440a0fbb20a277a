// Stand-in for the carrier one-tap sign-in SDK's LoginClickListener (not the real SDK).
package com.cmic.sso.sdk.view

import android.content.Context
import org.json.JSONObject

interface LoginClickListener {
    fun onLoginClickStart(context: Context?, jsonObject: JSONObject?)

    fun onLoginClickComplete(context: Context?, jsonObject: JSONObject?)
}
