// Stand-in for the Weibo SDK 4.x's AuthInfo (not the real SDK).
@file:Suppress("UNUSED_PARAMETER")

package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, val appKey: String, val redirectUrl: String, val scope: String)
