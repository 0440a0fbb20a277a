package com.mivarex.bsaccount.data.source

/**
 * Exception thrown when pkgData is not changed in remote data source
 */
class RemoteDataNotChangeException : DataSourceException("Data not change in remote pkgData source")
