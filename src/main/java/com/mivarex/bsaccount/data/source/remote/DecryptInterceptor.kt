/*
 * Replaces each successful non-GET response body with its decryption by the injected
 * DecryptionStrategy, keyed with the app id and the response's Timestamp header. Requests matched
 * by APIServiceHelper.escapeDecrypt, GET requests and unsuccessful responses pass through
 * unchanged.
 */
package com.mivarex.bsaccount.data.source.remote

import android.util.Log
import com.mivarex.bsaccount.data.encrypt.DecryptionStrategy
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody

class DecryptInterceptor(private val mDecryptStrategy: DecryptionStrategy) : Interceptor {

    companion object {
        const val TAG = "DecryptInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        Log.i(TAG, "intercept response")
        var request = chain.request()
        if (APIServiceHelper.escapeDecrypt(request.url().toString())
                || request.method() == "GET") {
            Log.i(TAG, "intercept -- escape")
            return chain.proceed(request)
        }
        Log.i(TAG, "intercept -- start")
        var response = chain.proceed(request)
        if (response.isSuccessful) {
            val newBuild = response.newBuilder()
            val contentType = response.header("Content-Type") ?: "application/json; charset=UTF-8"
            val timestamp = response.header("Timestamp") ?: ""
            // string() consumes the body, which is why a fresh body must be attached below; a
            // missing body is treated as empty.
            val encryptedBody = response.body()?.string() ?: ""
            var decryptedStr = ""
            // If decryption throws, the trace is printed and the rebuilt body is empty.
            try {
                decryptedStr = mDecryptStrategy.decrypt(encryptedBody, APIServiceHelper.BSAPPID, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val body = ResponseBody.create(MediaType.parse(contentType), decryptedStr)
            newBuild.body(body)
            return newBuild.build()
        }
        return response
    }
}
