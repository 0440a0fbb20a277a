package com.mivarex.bsaccount.data.source

/**
 * Base exception of network
 */
open class NetworkException(message: String? = null) : Exception(message)
