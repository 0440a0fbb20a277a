// Stand-in for the Weibo SDK 4.x's WbAuthListener (not the real SDK).
package com.sina.weibo.sdk.auth

interface WbAuthListener {
    fun onSuccess(token: Oauth2AccessToken?)

    fun onFailure(error: WbConnectErrorMessage?)

    fun cancel()
}
