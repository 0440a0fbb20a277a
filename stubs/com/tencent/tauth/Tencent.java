// Stand-in for the QQ open SDK's Tencent (not the real SDK). loginServerSide answers on the main
// thread as the user Tencent.nextUser (system property "stub.qq.user", default "qq_user_1"):
// onComplete with {"ret":0, "openid":"qq-openid-<user>", "access_token":"qq-code-<user>"}, where
// access_token is the auth code the account server stand-in maps to that QQ user; a null nextUser
// answers onCancel. The answer never comes through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static String nextUser = System.getProperty("stub.qq.user", "qq_user_1");
    private String openId;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** A server-side login leaves no token on the client, so there is never a client session. */
    public boolean isSessionValid() {
        return false;
    }

    public void loginServerSide(Activity activity, String scope, IUiListener listener) {
        final String user = nextUser;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user == null) {
                listener.onCancel();
                return;
            }
            try {
                listener.onComplete(new JSONObject().put("ret", 0)
                        .put("openid", "qq-openid-" + user).put("access_token", "qq-code-" + user));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage()));
            }
        });
    }

    public void logout(Context context) {
        openId = null;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
