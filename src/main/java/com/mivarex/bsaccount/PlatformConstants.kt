/*
 * Numeric ids 1 to 4 for third-party login platforms, each paired with a vendor string, plus the
 * app credentials for WeChat, QQ and Weibo.
 */
package com.mivarex.bsaccount

/**
 * third platform login info
 */
object PlatformConstants {
    const val PLATFORM_XIAOMI = 1
    const val PLATFORM_WECHAT = 2
    const val PLATFORM_QQ = 3
    const val PLATFORM_WEIBO = 4

    const val VENDOR_XIAOMI = "xiaomi"
    const val VENDOR_WECHAT = "wechat"
    const val VENDOR_QQ = "qq"
    const val VENDOR_WEIBO = "weibo"

    const val WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER"

    const val QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER"

    const val WEIBO_APP_KEY = "WEIBO_APP_KEY_PLACEHOLDER"
    /**
     * Redirect target and requested scope ("all") for Weibo authorization.
     */
    const val WEIBO_REDIRECT_URL = "https://accounts.example/account/sdk/weibo_callback"
    const val WEIBO_SCOPE = "all"
}
