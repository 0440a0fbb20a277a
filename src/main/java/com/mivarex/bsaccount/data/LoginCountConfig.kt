package com.mivarex.bsaccount.data

/**
 * The server's login switch: come_in 1 means try the carrier one-tap login first.
 */
data class LoginCountConfig(val come_in: Int)
