package com.mivarex.bsaccount.data.source

/**
 * Base exception of data sources
 */
open class DataSourceException(message: String? = null) : Exception(message)
