package com.mivarex.bsaccount.data.source

/**
 * Exception thrown when pkgData is not found in local data source
 */
class LocalDataNotFoundException : DataSourceException("Data not found in local pkgData source")
