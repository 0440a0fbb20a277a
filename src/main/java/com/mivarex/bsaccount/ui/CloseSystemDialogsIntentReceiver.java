/*
 * Listens for the system close-dialogs broadcast on behalf of one activity and acts only on the
 * "smartswitchoff" reason. If the activity is resumed at that moment, it first starts the home
 * screen, and then it finishes the activity. The home-key reason, any other reason and any other
 * action are ignored. isResumed reads the activity's state through reflection rather than a direct
 * call.
 */
package com.mivarex.bsaccount.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CloseSystemDialogsIntentReceiver extends BroadcastReceiver {

    public static final String SYSTEM_DIALOG_REASON_SMART_SWITCH_OFF = "smartswitchoff";

    public static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    /**
     * When this is null, the smart-switch-off branch does nothing.
     */
    private Activity mActivity;

    public CloseSystemDialogsIntentReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // The extra may be absent, giving null, which must be checked before the string switch
            // because switching on null throws.
            String reason = intent.getStringExtra("reason");

            Log.v("smartswitch", "action:" + action + " reason:" + reason);
            if (reason != null) {
                switch (reason) {
                    case SYSTEM_DIALOG_REASON_HOME_KEY:
                        break;
                    case SYSTEM_DIALOG_REASON_SMART_SWITCH_OFF:
                        if (mActivity != null) {
                            // Home is launched only while the activity is resumed. finish runs in
                            // both cases.
                            if (isResumed(mActivity)) {
                                Intent intentHome = new Intent(Intent.ACTION_MAIN);
                                intentHome.addCategory(Intent.CATEGORY_HOME);
                                mActivity.startActivity(intentHome);
                            }
                            mActivity.finish();
                        }
                        break;

                }
            }
        }
    }

    public static boolean isResumed(Activity activity) {
        try {
            // getMethod finds only public methods, inherited ones included. If no public
            // no-argument isResumed exists, the NoSuchMethodException branch returns false.
            Method method = activity.getClass().getMethod("isResumed");
            if (method != null) {
                Object result = method.invoke(activity);
                // A non-Boolean or null result falls through to the final false.
                if ((result instanceof Boolean)) {
                    return ((Boolean) result).booleanValue();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
