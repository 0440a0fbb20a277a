package com.mivarex.bsaccount

import android.accounts.Account
import android.accounts.AccountManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager

/**
 * Robolectric's AccountManager shadow lacks account visibility (API 26), which BsAccount sets on every add:
 * the host's part, kept here.
 */
@Implements(AccountManager::class)
class ShadowAccountVisibility : ShadowAccountManager() {
    @Implementation
    protected fun setAccountVisibility(account: Account, packageName: String, value: Int): Boolean = true
}
