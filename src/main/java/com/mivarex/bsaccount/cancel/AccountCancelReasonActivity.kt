package com.mivarex.bsaccount.cancel

import android.os.Bundle
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.base.BaseMiActivity

/**
 * Account cancellation: the user picks why the account goes.
 */
class AccountCancelReasonActivity : BaseMiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_cancel_reason)
    }
}
