package com.mivarex.bsaccount.data.source

/**
 * Exception thrown when Xiaomi OAuth reports an error
 * @param message error message
 */
class XiaomiOAuthHasErrorException(message: String?) : WebServiceException(message)
