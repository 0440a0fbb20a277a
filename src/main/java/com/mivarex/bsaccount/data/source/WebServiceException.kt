package com.mivarex.bsaccount.data.source

/**
 * Base exception of web service
 */
open class WebServiceException(message: String? = null) : Exception(message)
