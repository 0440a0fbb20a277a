/*
 * Keeps one Android account of a single type in AccountManager, storing a password and a device ID
 * in the account's user data, with a SharedPreferences file as the fallback store for the device
 * ID. Each public method reads the current accounts of that type and branches on none, one or
 * several. When several exist, most paths copy each device ID into preferences and then remove the
 * accounts. The AccountManager sits in a companion field shared by every instance and is set by
 * the first constructed instance.
 */
package com.mivarex.bsaccount.data.source.local.am

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

class BsAccount {
    companion object {
        /**
         * Shared by all instances and obtained from the application context, so holding it does
         * not keep an activity alive.
         */
        private var accManager: AccountManager? = null
        private const val BS_DEVICE_ID = "bs_device_id"
    }

    /**
     * Name of the SharedPreferences file that holds the device ID while no single account exists.
     */
    val spName: String
    private val context: Context

    constructor(context: Context) {
        if (accManager == null) {
            accManager = AccountManager.get(context.applicationContext)
        }
        this.context = context
        this.spName = "BS_sp_device_id"
    }

    /**
     * Returns this same object rather than a new one; it only fetches the manager again if the
     * shared field is still null.
     */
    fun getInstance(): BsAccount {
        if (accManager == null) {
            synchronized(BsAccount::class.java) {
                if (accManager == null) {
                    accManager = AccountManager.get(context.applicationContext)
                }
            }
        }
        return this
    }

    fun addBsAccount(userName: String, password: String): Boolean {
        return this.addAccount(userName, password)
    }

    /**
     * With no account it adds one; with one account it renames by replacing, or updates the
     * password if the name matches. With several it saves their device IDs and removes them,
     * returning false at the first failed removal and leaving the remaining accounts in place.
     */
    private fun addAccount(userName: String, password: String): Boolean {
        val accounts = this.accountList
        if (accounts != null && !accounts.isEmpty()) {
            // More than one account of this type: remove them all, then add the new one
            if (accounts.size > 1) {
                for (account in accounts) {
                    accManager!!.getUserData(account, BS_DEVICE_ID)?.let { this.addBsDeviceIDToSp(it) }
                    if (!accManager!!.removeAccountExplicitly(account)) {
                        return false
                    }
                }
                addAccountInternal(userName, password)
                return true
            }
            // For example, an existing "alice" with userName "bob" removes alice and adds bob, who
            // starts with no user data.
            return if (accounts[0].name != userName) {
                if (!accManager!!.removeAccountExplicitly(accounts[0])) {
                    false
                } else {
                    this.addAccountInternal(userName, password)
                    true
                }
            } else if (accounts[0].name == userName) {
                accManager!!.setPassword(accounts[0], password)
                true
            } else {
                false
            }
        }
        addAccountInternal(userName, password)
        return true
    }

    private fun addAccountInternal(userName: String, password: String) {
        val account = Account(userName, BsAccountType.BLACK_SHARK_ACCOUNT_TYPE.type)
        accManager!!.addAccountExplicitly(account, password, null)
        // Makes the new account's visibility to legacy packages user-managed.
        accManager!!.setAccountVisibility(account, AccountManager.PACKAGE_NAME_KEY_LEGACY_VISIBLE, AccountManager.VISIBILITY_USER_MANAGED_VISIBLE)
    }

    fun getBsAccount(): Account? {
        val bsAccounts = this.accountList
        if (bsAccounts == null || bsAccounts.isEmpty()) {
            return null
        }
        // Several accounts are treated as invalid: the caller gets null, and the next call finds
        // none.
        if (bsAccounts.size > 1) {
            for (account in bsAccounts) {
                accManager!!.getUserData(account, BS_DEVICE_ID)?.let { this.addBsDeviceIDToSp(it) }
                accManager!!.removeAccountExplicitly(account)
            }
            return null
        }
        return bsAccounts[0]
    }

    /**
     * Returns true in every branch; with several accounts they are removed without saving their
     * device IDs, and the new ID goes to preferences.
     */
    fun addDeviceID(deviceID: String): Boolean {
        val accounts = this.accountList
        if (accounts == null || accounts.isEmpty()) {
            this.addBsDeviceIDToSp(deviceID)
        } else if (accounts.size > 1) {
            for (account in accounts) {
                accManager!!.removeAccountExplicitly(account)
            }
            this.addBsDeviceIDToSp(deviceID)
        } else {
            accManager!!.setUserData(accounts[0], BS_DEVICE_ID, deviceID)
        }
        return true
    }

    /**
     * Returns an empty string when neither the account nor preferences hold an ID.
     */
    fun getBsDeviceID(): String {
        val accounts = this.accountList
        var bsDeviceID = ""
        if (accounts == null || accounts.isEmpty()) {
            bsDeviceID = this.getBsDeviceIDFromSp()
        } else if (accounts.size > 1) {
            for (account in accounts) {
                // Each write overwrites the same key, so the last account's ID is what remains in
                // preferences.
                accManager!!.getUserData(account, BS_DEVICE_ID)?.let { this.addBsDeviceIDToSp(it) }
                accManager!!.removeAccountExplicitly(account)
            }
            bsDeviceID = this.getBsDeviceIDFromSp()
        } else if (accounts.size == 1) {
            // A missing user-data entry comes back as null and is mapped to an empty string.
            bsDeviceID = accManager!!.getUserData(accounts[0], BS_DEVICE_ID) ?: ""
            // Fall back to the stored value and copy it into the account
            if (bsDeviceID.isEmpty()) {
                bsDeviceID = this.getBsDeviceIDFromSp()
                if (bsDeviceID.isEmpty()) {
                    bsDeviceID = ""
                } else {
                    accManager!!.setUserData(accounts[0], BS_DEVICE_ID, bsDeviceID)
                }
            }
        }
        return bsDeviceID
    }

    private fun addBsDeviceIDToSp(deviceID: String) {
        val sp = this.context.getSharedPreferences(this.spName, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString(BS_DEVICE_ID, deviceID)
        // apply writes to disk asynchronously, while the in-memory value is visible to later reads
        // right away.
        edit.apply()
    }

    private fun getBsDeviceIDFromSp(): String {
        val sp = this.context.getSharedPreferences(this.spName, Context.MODE_PRIVATE)
        // The empty default means a missing key never reaches the non-null assertion as null.
        return sp.getString(BS_DEVICE_ID, "")!!
    }

    /**
     * Returns true even if a removal fails, since the results are ignored.
     */
    fun clearAccount(): Boolean {
        val accounts = this.accountList
        if (accounts == null || accounts.isEmpty()) {
            return true
        }
        for (account in accounts) {
            accManager!!.removeAccountExplicitly(account)
        }
        return true
    }

    /**
     * Queried fresh on every access, so each method sees accounts added or removed elsewhere.
     */
    private val accountList: Array<Account>?
        private get() = accManager!!.getAccountsByType(BsAccountType.BLACK_SHARK_ACCOUNT_TYPE.type)

    fun getPwd(account: Account): String {
        return accManager!!.getPassword(account)
    }
}
