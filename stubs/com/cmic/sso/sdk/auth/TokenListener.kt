// Stand-in for the carrier one-tap sign-in SDK's TokenListener (not the real SDK).
package com.cmic.sso.sdk.auth

import org.json.JSONObject

fun interface TokenListener {
    fun onGetTokenComplete(requestCode: Int, jsonObject: JSONObject?)
}
