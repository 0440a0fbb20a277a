// Stand-in for the QQ open SDK's UiError (not the real SDK).
package com.tencent.tauth

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?) {
    override fun toString() = "UiError($errorCode, $errorMessage)"
}
