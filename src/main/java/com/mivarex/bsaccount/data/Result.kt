/*
 * Wraps an outcome as Success holding data or Error holding a Throwable.
 */
package com.mivarex.bsaccount.data

sealed class Result<out T : Any>{
    class Success<T : Any>(val data:T):Result<T>()
    /**
     * Because T is covariant, an Error typed Result<Nothing> fits any Result<T>.
     */
    class Error(val exception: Throwable):Result<Nothing>()
}
