package com.mivarex.bsaccount.data.source.remote

import android.text.TextUtils
import android.util.Log

import com.mivarex.bsaccount.utils.DeviceUtils
import com.blankj.utilcode.util.PermissionUtils

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

/**
 * 提交request 的时候 如果不是逃逸的接口，就给body里添加IMEI字段
 */
class BodyReviseInterceptor : Interceptor {
    companion object {
        private const val TAG = "BodyReviseInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // GET requests and URLs listed as escaped pass through untouched. Every other request has
        // its body rewritten.
        if (APIServiceHelper.escapeBodyRevise(originalRequest.url().toString()) || originalRequest.method() == "GET") {
            Log.i(TAG, "body escape revise")
            return chain.proceed(originalRequest)
        }
        val requestBody = originalRequest.body()

        // The original content type is kept, and a request without a body falls back to JSON in
        // UTF-8.
        val contentType = requestBody?.contentType()
            ?: MediaType.parse("application/json; charset=UTF-8")

        val buffer = Buffer()
        val insertPostBody: String
        // If reading or rewriting fails, the request still goes out, but with an empty body.
        insertPostBody = try {
            originalRequest.body()?.writeTo(buffer)

            insertIMEI(buffer.readUtf8())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "invalid body, ${e.message}")
            ""
        } finally {
            try {
                buffer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        val postBody = RequestBody.create(contentType, insertPostBody)
        return chain.proceed(
            originalRequest.newBuilder()
                .method(originalRequest.method(), postBody)
                .build()
        )
    }

    /**
     * 字段插入 IMEI field
     */
    private fun insertIMEI(rawBodyString: String): String {
        // Empty bodies and bodies that already hold an "IMEI" key are returned as they are, so a
        // second pass adds no duplicate field.
        if (TextUtils.isEmpty(rawBodyString) ||
            rawBodyString.contains("\"IMEI\"")
        ) {
            return rawBodyString
        }
        // This is a text edit, not JSON parsing. The field goes in before the closing "}" of a body
        // that ends with one, so {"a":1} becomes {"a":1,"IMEI":"..."} and {} becomes {"IMEI":"..."}.
        // A body that does not end with "}" (an array), or with "}" as its first character, is left
        // unchanged.
        val closingBraceIndex = rawBodyString.lastIndexOf("}")
        if (closingBraceIndex > 0 && rawBodyString.trimEnd().endsWith("}")) {
            val comma = if (rawBodyString.substring(0, closingBraceIndex).trimEnd().endsWith("{")) "" else ","
            return rawBodyString.substring(0, closingBraceIndex) + comma + "\"IMEI\":\"" + DeviceUtils.getIMEI() + "\"}"
        }
        return rawBodyString
    }

    /**
     * 只返回Json格式的 IMEI
     */
    private fun getIMEIJson(): String {
        Log.e(TAG, "hasPermission: " + PermissionUtils.isGranted("android.permission.READ_PRIVILEGED_PHONE_STATE"))
        return "{\"IMEI\":\"" + DeviceUtils.getIMEI() + "\"}"
    }
}
