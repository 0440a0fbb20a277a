/*
 * Encrypts outgoing request bodies before they are sent. Requests that are not GET and whose URL
 * APIServiceHelper.escapeEncrypt does not exempt have their body read as UTF-8 text. That text
 * goes to the EncryptionStrategy along with a fixed key string and the Timestamp header. The
 * encrypted text then replaces the body, keeping the same method and content type.
 */
package com.mivarex.bsaccount.data.source.remote

import android.util.Log

import com.mivarex.bsaccount.data.encrypt.EncryptionStrategy

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

class EncryptionInterceptor(private val mEncryptStrategy: EncryptionStrategy) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (APIServiceHelper.escapeEncrypt(originalRequest.url().toString()) || originalRequest.method() == "GET") {
            Log.i(TAG, "intercept -- escape")
            return chain.proceed(originalRequest)
        }
        val requestBody = originalRequest.body()
        // If the request has no body or no content type, the new body is labelled as UTF-8 JSON.
        val contentType = requestBody?.contentType()
            ?: MediaType.parse("application/json; charset=UTF-8")
        // When the Timestamp header is missing, encryption still runs, with an empty timestamp.
        val timeStamp = originalRequest.header("Timestamp") ?: ""
        var encodeBody = ""
        val buffer = Buffer()
        // If writing the body or encrypting it throws, encodeBody stays empty and the request is
        // still sent, carrying an empty body.
        try {
            originalRequest.body()?.writeTo(buffer)
            encodeBody = mEncryptStrategy.encrypt(buffer.readUtf8(), "APP_KEY_PLACEHOLDER", timeStamp)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "invalid body, ${e.message}")
        } finally {
            try {
                buffer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        val postBody = RequestBody.create(contentType, encodeBody)
        return chain.proceed(
            originalRequest.newBuilder()
                .method(originalRequest.method(), postBody)
                .build()
        )
    }

    companion object {
        const val TAG = "EncryptionInterceptor"
    }
}
