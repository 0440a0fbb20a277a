package com.mivarex.bsaccount.data.source

/**
 * Exception thrown when pkgData is not found in remote data source
 */
class RemoteDataNotFoundException : DataSourceException("Data not found in remote pkgData source")
