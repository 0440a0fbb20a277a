package com.mivarex.bsaccount.cancel

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.base.BaseMiActivity

/**
 * Account cancellation, when the account is signed in on several devices: lists them, then goes on
 * to the reason page with the same extras.
 */
class AccountCancelRiskActivity : BaseMiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_cancel_risk)
        findViewById<TextView>(R.id.tv_devices).text = intent.getStringArrayListExtra("devices")?.joinToString("\n")
        findViewById<Button>(R.id.btn_next_step).setOnClickListener {
            startActivity(Intent(this, AccountCancelReasonActivity::class.java).putExtras(intent))
            finish()
        }
    }
}
