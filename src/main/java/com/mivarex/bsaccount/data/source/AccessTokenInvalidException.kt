package com.mivarex.bsaccount.data.source

/**
 * Exception thrown when access token is invalid or expired
 */
class AccessTokenInvalidException : WebServiceException("Access token invalid or expired")
