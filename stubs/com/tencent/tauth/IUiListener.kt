// Stand-in for the QQ open SDK's IUiListener (not the real SDK).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)

    fun onCancel()

    fun onError(error: UiError?)
}
