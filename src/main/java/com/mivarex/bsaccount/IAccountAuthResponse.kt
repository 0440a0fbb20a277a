/*
 * Carries the two callback calls across a binder. asInterface returns the local object when the
 * binder is in the same process and a Proxy otherwise. The Proxy writes the interface token and
 * arguments into a Parcel and sends a one-way transaction, and Stub.onTransact checks the token
 * and reads the arguments back in the same order. Both sides must agree on DESCRIPTOR, the two
 * codes and that order.
 */
package com.mivarex.bsaccount

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The calling app's callback for a real-name check (AIDL-style, written by hand): one-way calls
 * carry the result bundle or an error back over its binder.
 */
interface IAccountAuthResponse : IInterface {
    fun onResult(result: Bundle)
    fun onError(code: Int, message: String)

    abstract class Stub : Binder(), IAccountAuthResponse {
        init {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it within the same process and no Proxy is made.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Codes other than the two calls go to Binder's default handling, which returns false
            // for codes it does not know.
            if (code != TRANSACTION_ON_RESULT && code != TRANSACTION_ON_ERROR) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            if (code == TRANSACTION_ON_RESULT) onResult(data.readBundle(javaClass.classLoader)!!)
            else onError(data.readInt(), data.readString()!!)
            return true
        }

        private class Proxy(private val remote: IBinder) : IAccountAuthResponse {
            override fun asBinder(): IBinder = remote

            override fun onResult(result: Bundle) = send(TRANSACTION_ON_RESULT) { it.writeBundle(result) }

            override fun onError(code: Int, message: String) = send(TRANSACTION_ON_ERROR) {
                it.writeInt(code)
                it.writeString(message)
            }

            private fun send(code: Int, write: (Parcel) -> Unit) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    // FLAG_ONEWAY returns without waiting for the callee, so there is no reply
                    // parcel and nothing is read back.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }
        }

        companion object {
            private const val DESCRIPTOR = "com.mivarex.bsaccount.IAccountAuthResponse"
            private const val TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION
            private const val TRANSACTION_ON_ERROR = IBinder.FIRST_CALL_TRANSACTION + 1

            fun asInterface(binder: IBinder): IAccountAuthResponse =
                binder.queryLocalInterface(DESCRIPTOR) as? IAccountAuthResponse ?: Proxy(binder)
        }
    }
}
