package com.mivarex.bsaccount.cancel

import com.blankj.utilcode.util.ToastUtils
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.ServerResponse
import com.mivarex.bsaccount.data.VerificationCodeLogoutReq
import com.mivarex.bsaccount.data.source.remote.RemoteDataHandler
import kotlinx.coroutines.CancellationException
import kotlinx.android.synthetic.main.activity_check_phone_in_cancel.*

// The server steps of CheckPhoneInCancelActivity, run on the main thread (Retrofit's suspend calls
// do the I/O off it), for the signed-in account.

suspend fun requestSmsCodeTask(activity: CheckPhoneInCancelActivity) {
    val token = activity.mBSAccountRepository.getAccessToken()
    if (call { activity.mBSAccountWebService.getCancelCode(token?.sharkId, token?.accessToken) } != null) {
        ToastUtils.showShort(R.string.verification_code_sent)
        activity.showResendWaitingButton()
    } else {
        activity.resetWait = false
    }
}

suspend fun requestRiskInfoTask(activity: CheckPhoneInCancelActivity) {
    val token = activity.mBSAccountRepository.getAccessToken()
    call { activity.mBSAccountWebService.getCancelRiskInfo(token?.sharkId, token?.accessToken) }?.let {
        activity.devicesList.clear()
        activity.devicesList.addAll(it.data.devices)
    }
}

suspend fun checkPhoneTask(activity: CheckPhoneInCancelActivity) {
    val token = activity.mBSAccountRepository.getAccessToken()
    val req = VerificationCodeLogoutReq(activity.verificationCodeET_code.text.toString())
    if (call { activity.mBSAccountWebService.checkCancelCode(req, token?.sharkId, token?.accessToken) } != null) activity.goNextPage()
}

/** The answer when its code is 0; otherwise a toast for the error and null. */
private suspend fun <T> call(request: suspend () -> ServerResponse<T>): ServerResponse<T>? {
    val response = try {
        request()
    } catch (e: Exception) {
        // A page closed while waiting cancels the call: that is no network error
        if (e is CancellationException) throw e
        e.printStackTrace()
        ToastUtils.showShort(R.string.network_error)
        return null
    }
    when (response.code) {
        0 -> return response
        3009 -> ToastUtils.showShort(R.string.too_many_req)
        3010 -> ToastUtils.showShort(R.string.invalid_verification_code)
        else -> if (!RemoteDataHandler.toastCommonErrorMsg(response.code)) ToastUtils.showShort(response.message)
    }
    return null
}
