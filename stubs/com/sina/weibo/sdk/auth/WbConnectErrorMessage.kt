// Stand-in for the Weibo SDK 4.x's WbConnectErrorMessage (not the real SDK).
package com.sina.weibo.sdk.auth

class WbConnectErrorMessage(val errorCode: String?, val errorMessage: String?)
