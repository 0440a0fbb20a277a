/*
 * Runs app startup work for the process: it sets up an encrypted preference store, moves a legacy
 * stored access-token record into account storage, replaces the StrictMode VM policy, configures
 * analytics, and registers lifecycle callbacks. initSecuredPrefStore must run before the
 * migration, because the migration reads from the shared store, so it calls transferBaseData
 * itself. The lifecycle callbacks fill a process-wide activity list in creation order. The
 * companion functions read that list to find, test for and finish activities by fully qualified
 * class name. app is assigned last, so it is only readable once onCreate has finished.
 */
package com.mivarex.bsaccount

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log

import com.mivarex.analyticssdk.BsAnalyticsConfigure
import com.mivarex.bsaccount.data.AccessTokenResp
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.database.AppDatabase
import com.google.gson.Gson

import devliving.online.securedpreferencestore.DefaultRecoveryHandler
import devliving.online.securedpreferencestore.SecuredPreferenceStore

import io.reactivex.schedulers.Schedulers

class ApplicationDelegate : miui.external.ApplicationDelegate() {
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        initSecuredPrefStore()
        initCamera()
        initBsAnalytics(application)
        trackActivities(application)
        app = applicationContext
    }

    /**
     * Feeds the activity registry below as activities are created and destroyed.
     */
    private fun trackActivities(app: android.app.Application) {
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = addActivity(activity)
            override fun onActivityDestroyed(activity: Activity) = removeActivity(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    private fun initCamera() {
        // Replaces the process-wide StrictMode VM policy with one built from a fresh builder.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    private fun initSecuredPrefStore() {
        try {
            // If init throws, the error is only printed, and the migration below still runs; its
            // own catch then treats the data as absent.
            SecuredPreferenceStore.init(applicationContext, storeFileName, keyPrefix, seedKey, DefaultRecoveryHandler())
            Log.i(TAG, "initSecuredPrefStore with no exception")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        transferBaseData()
    }

    private fun transferBaseData() {
        // if has old 'access token info', transfer it
        var data: AccessTokenResp?
        try {
            // Unparseable stored JSON, or a store whose init failed, is treated like an absent
            // entry, so no transfer happens.
            data = Gson().fromJson(
                SecuredPreferenceStore.getSharedInstance().getString("atr", null),
                    AccessTokenResp::class.java)
        }catch (e:Exception){
            e.printStackTrace()
            data = null
        }
        // Each step must succeed before the next one runs. If clearing or adding the account
        // returns false, "atr" is kept, so the next start tries the migration again.
        try {
            data?.run {
                profile?.run {
                    if (!TextUtils.isEmpty(uid)) {
                        // TextUtils.isEmpty also returns true for null, so this non-null assertion
                        // cannot fail here.
                        val uid = uid!!
                        // Existing accounts are cleared first, so the migrated record becomes the
                        // only stored account.
                        if (BsAccount(this@ApplicationDelegate).getInstance().clearAccount()) {
                            // The stored value is the parsed object serialized again, not the raw
                            // string read from the store.
                            if (BsAccount(this@ApplicationDelegate).getInstance().
                                addBsAccount(uid, Gson().toJson(data))) {
                                // transfer device id
                                transferDeviceID()
                                // The device-id lookup started above is asynchronous, so this
                                // removal can finish before the lookup does; commit writes
                                // synchronously.
                                SecuredPreferenceStore.getSharedInstance().Editor().remove("atr").commit()
                            }
                        }
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun transferDeviceID(){
        // Reads the device-id metadata rows on the IO scheduler. If there are rows, the value of
        // the first one is stored with the account. An empty result stores nothing, and errors are
        // only logged.
        AppDatabase.getInstance(applicationContext).BSAMetaDataDao()
            .getMetaValue(KEY_DEVICE_ID)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({
                if (it.isNotEmpty()) {
                    BsAccount(applicationContext).getInstance().addDeviceID(it.first().v)
                }
            },{
                it.printStackTrace()
                Log.i(TAG, "init device id error")
            })
    }

    private fun initBsAnalytics(app: android.app.Application) {
        // Turns logging off and general tracking on, but leaves automatic page and widget tracking
        // disabled.
        val configure = BsAnalyticsConfigure.getInstance(app)
            .setLogEnable(false)
            .init(app)
        configure.setHasUserProtocal(true)
        configure.setTrackEnable(true)
        configure.setImeiEnable(true)
        configure.pageAutoTrackEnable = false
        configure.widgetAutoTrackEnable = false
    }
    companion object {
        /**
         * Other code can read the tag, but only this class can reassign it.
         */
        var TAG = "BSA"
            private set
        const val storeFileName = "securedStore"
        const val keyPrefix = "bsa"
        val seedKey = "SEED_KEY_PLACEHOLDER".toByteArray()
        const val KEY_DEVICE_ID = "bsa_device_id"

        @JvmStatic
        lateinit var app:Context
        @JvmField
        val activityList: MutableList<Activity> = ArrayList()
        @JvmStatic
        fun addActivity(activity: Activity) {
            activityList.add(activity)
        }

        @JvmStatic
        fun removeActivity(activity: Activity) {
            activityList.remove(activity)
        }

        @JvmStatic
        fun getTopActivity(): Activity {
            // Returns the most recently created activity that is still alive; when the list is
            // empty, lastIndex is -1 and this throws IndexOutOfBoundsException.
            return activityList[activityList.lastIndex]
        }

        /**
         * The most recent running activity of that class, or null.
         */
        @JvmStatic
        fun getTopActivity(clsName: String): Activity? {
            return activityList.lastOrNull { TextUtils.equals(it.javaClass.name, clsName) }
        }

        @JvmStatic
        fun isActivityRunning(clsName: String): Boolean {
            // Matches on the exact fully qualified class name, so subclasses or simple names do
            // not match.
            for (activity in activityList) {
                if (TextUtils.equals(activity.javaClass.name, clsName)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun finishActivity(clsName: String): Boolean {
            try {
                // Finishes only the oldest matching instance. finish() does not remove the
                // activity from the list; that happens later in onActivityDestroyed, so the loop
                // is not modified while it runs. Any exception gives false.
                for (activity in activityList) {
                    if (TextUtils.equals(activity.javaClass.name, clsName)) {
                        activity.finish()
                        return true
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            return false
        }
    }
}
