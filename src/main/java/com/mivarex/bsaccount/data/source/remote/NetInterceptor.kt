/*
 * Lets a request reach the network only when Utils reports both user agreement and granted network
 * permission, and it checks this on every call. Otherwise nothing is sent, and the caller gets a
 * 400 response with the body "error", typed with the request's Content-Type header or UTF-8 JSON
 * by default.
 */
package com.mivarex.bsaccount.data.source.remote

import android.util.Log

import com.mivarex.bsaccount.utils.Utils

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class NetInterceptor : Interceptor{
    companion object {
        private const val TAG = "NetInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val mediaType = request.header("Content-Type") ?: "application/json; charset=UTF-8"
        return if (Utils.isUserAgreed()&& Utils.isNetworkPermissionGranted()){
            Log.i(TAG, "intercept: true Permission")
            chain.proceed(request)
        }else{
            Log.i(TAG, "intercept: Error Permission")
            // Callers receive this as an ordinary HTTP error response rather than an exception.
            Response.Builder()
                .request(request)
                .code(400)
                .body(ResponseBody.create(MediaType.parse(mediaType), "error"))
                .protocol(Protocol.HTTP_1_1)
                .message("Not Has Net Permission")
                .build()
        }
    }
}
