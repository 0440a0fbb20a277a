// Stand-in for SecuredPreferenceStore (not the real library, which no registry serves): a store
// over the plain SharedPreferences file named by init (default "SPS_file"), without encryption.
// The key prefix, seed key and recovery handler are accepted and unused.
@file:Suppress("UNUSED_PARAMETER")

package devliving.online.securedpreferencestore

import android.content.Context
import android.content.SharedPreferences

class SecuredPreferenceStore private constructor(private val prefs: SharedPreferences) {
    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    inner class Editor {
        private val editor = prefs.edit()

        fun remove(key: String) = apply { editor.remove(key) }

        fun commit() = editor.commit()
    }

    companion object {
        private var instance: SecuredPreferenceStore? = null

        @JvmStatic
        fun init(
            context: Context, storeName: String?, keyPrefix: String?, bitShiftingKey: ByteArray?,
            recoveryHandler: RecoveryHandler
        ) {
            instance = SecuredPreferenceStore(
                context.applicationContext.getSharedPreferences(storeName ?: "SPS_file", Context.MODE_PRIVATE))
        }

        @JvmStatic
        fun getSharedInstance(): SecuredPreferenceStore =
            instance ?: throw IllegalStateException("SecuredPreferenceStore is not initialised")
    }
}

abstract class RecoveryHandler

class DefaultRecoveryHandler : RecoveryHandler()
