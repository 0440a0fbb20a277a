/*
 * Reacts to system account-change broadcasts. For a pre-change with update type 1, it reads the
 * wipe options and logs which data would be cleared. For a post-change with update type 2, which
 * it logs as an account being added, it may open CheckXmBoundSharkActivity in a new task to check
 * the account's bind state. That activity is not started while a Mi login or bind flow is in
 * progress, or while the link-phone or bound-check screen is alive. The activity registry kept by
 * ApplicationDelegate supplies the running-screen checks.
 */
package com.mivarex.bsaccount

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import com.mivarex.bsaccount.ui.AccountBindActivity
import com.mivarex.bsaccount.ui.CheckXmBoundSharkActivity
import com.mivarex.bsaccount.ui.LinkPhoneActivity
import com.mivarex.bsaccount.ui.SimpleLoginActivity

class XiaomiAccountChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "onReceive: $intent")
        intent?.run {
            val action = this.action
            // Defaults to -1 when the extra is absent, so neither branch of the type checks below
            // matches.
            val updateType = this.getIntExtra("extra_update_type", -1)
            if ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED" == action) {
                if (updateType == 1) {
                    // If the bundle extra is missing or is not a Bundle, this cast throws.
                    val bundle = this.getParcelableExtra<Parcelable>("extra_bundle") as Bundle
                    val needWipeData = bundle.getBoolean("extra_wipe_data", false)
                    if (needWipeData) {
                        // Defaults to true, so a missing flag is logged as clearing only synced
                        // data.
                        val includeSyncedData = bundle.getBoolean("extra_wipe_synced_data", true)
                        if (includeSyncedData) {
                            // to clear synced data
                            Log.d(TAG, "to clear synced data")
                        } else {
                            // to clear all data
                            Log.d(TAG, "to clear all data")
                        }
                    } else {
                        // keep data on device
                        Log.d(TAG, "keep data on device")
                    }
                }
            }
            if ("com.xiaomi.action.XIAOMI_USER_INFO_CHANGED" == action) {
                // update user info cache
                Log.i(TAG, "update user info cache")
            } else if ("android.accounts.LOGIN_ACCOUNTS_CHANGED" == action) {
            }
            // Only post-change broadcasts act here: type 1 is logged as a removal and type 2 as an
            // addition.
            when (updateType) {
                1 -> {
                    if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED" == action) {
                        Log.d(TAG, "onReceive remove account")
                    }
                }
                2 -> if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED" == action) {
                    Log.d(TAG, "onReceive add account")
                    checkXmAccountBindInfo(context)
                }
                else -> {
                }
            }
        }
    }

    private fun checkXmAccountBindInfo(context: Context){
        // Both checks go through ApplicationDelegate's list of live activities, compared by fully
        // qualified class name.
        val inLinkPhoneStep = ApplicationDelegate.isActivityRunning(LinkPhoneActivity::class.java.name)
        val inCheckBoundStep = ApplicationDelegate.isActivityRunning(CheckXmBoundSharkActivity::class.java.name)
        Log.i(TAG, "SimpleLoginActivity.inMiAuthStep: ${SimpleLoginActivity.inMiAuthStep}, " +
                "AccountBindActivity.inMiAuthStep: ${AccountBindActivity.inMiAuthStep}, " +
                "inLinkPhoneStep: $inLinkPhoneStep, " +
                "inCheckBoundStep: $inCheckBoundStep")
        // Starts the check only when none of the four flows is active, so a second check does not
        // interrupt one already in progress.
        if (!SimpleLoginActivity.inMiAuthStep && !AccountBindActivity.inMiAuthStep
            && !inLinkPhoneStep && !inCheckBoundStep){
            val intent = Intent(context, CheckXmBoundSharkActivity::class.java)
            // Marks the check as started from settings.
            intent.putExtra(Constants.KEY_CHECK_XM_FROM, Constants.CHECK_FROM_SETTING)
            // Starting an activity from a receiver's non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
    companion object {
        const val TAG = "XiaomiAccountChangedReceiver"
    }
}
