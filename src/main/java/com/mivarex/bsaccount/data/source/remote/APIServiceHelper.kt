package com.mivarex.bsaccount.data.source.remote

object APIServiceHelper {
    const val BSAPPID = "YOUR_BS_APP_ID"
    // URLs containing one of these paths skip request body encryption
    private val escapeEncryptList = arrayListOf(
            "/api/avatar/set/v2"
    )
    // URLs containing one of these paths keep their request body as it is (multipart uploads)
    private val escapeBodyReviseList = arrayListOf(
            "/api/avatar/set/v2"
    )
    // URLs containing one of these entries skip response body decryption
    private val escapeDecryptList = arrayListOf(
            "   "
    )

    /**
     * Matches by substring anywhere in the full URL, so query strings or longer paths still match.
     */
    fun escapeEncrypt(url: String): Boolean {
        for (s in escapeEncryptList) {
            if (url.contains(s)) {
                return true
            }
        }
        return false
    }

    fun escapeDecrypt(url: String): Boolean {
        for (s in escapeDecryptList) {
            if (url.contains(s)) {
                return true
            }
        }
        return false
    }

    fun escapeBodyRevise(url: String): Boolean {
        for (s in escapeBodyReviseList) {
            if (url.contains(s)) {
                return true
            }
        }
        return false
    }
}
