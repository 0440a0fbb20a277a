/*
 * Shows a short toast for the four known server error codes and returns true; any other code shows
 * nothing and returns false.
 */
package com.mivarex.bsaccount.data.source.remote

import com.mivarex.bsaccount.R
import com.blankj.utilcode.util.ToastUtils

object RemoteDataHandler {
    fun toastCommonErrorMsg(code: Int) : Boolean {
        when(code) {
            3001 -> ToastUtils.showShort(R.string.login_expired)
            500 -> ToastUtils.showShort(R.string.server_error)
            1101 -> ToastUtils.showShort(R.string.parameters_error)
            1111 -> ToastUtils.showShort(R.string.not_login)
            else -> return false
        }
        return true
    }
}
