/*
 * Exposes a read-only content provider that lets other apps on the device query the signed-in
 * user's nickname and avatar. query first maps the calling UID to package names and returns null
 * when none are found. Otherwise the URI path is matched against two registered paths, and only
 * the profile path yields a cursor, built from the account repository's backup access token.
 * Insert, update, delete and getType do nothing and return null or 0.
 */
package com.mivarex.bsaccount.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivarex.bsaccount.data.LoginResult;
import com.mivarex.bsaccount.injection.Injection;
import com.blankj.utilcode.util.LogUtils;

public class CommProvider extends ContentProvider {

    private static final String TAG = "BSA.SDK.CommProvider";

    /**
     * Incoming URIs must carry this authority plus a registered path to match, for example this
     * authority with path "getUserProfile" resolves to code 2.
     */
    private static final String AUTHORITY = "com.mivarex.bsaccount.sdk.comm.provider";

    // key
    private static final String KEY_PACKAGE = "packageName";
    private static final String KEY_DATA = "data";
    private static final String KEY_NICKNAME = "nickName";
    private static final String KEY_AVATAR = "avatar";

    // uri
    private static final int CODE_GEN_TOKEN = 1;
    private static final int CODE_QUERY_USER_PROFILE = 2;

    private static final UriMatcher uriMatcher;

    static {
        // With NO_MATCH as the root code, any URI not added below matches as -1 and falls into the
        // default branch of doQuery.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "genTokenForSdk", CODE_GEN_TOKEN);
        uriMatcher.addURI(AUTHORITY, "getUserProfile", CODE_QUERY_USER_PROFILE);
    }

    // 返回columns
    private static final String[] DATA_COLUMS = {KEY_PACKAGE, KEY_DATA};

    private static final String[] USER_PROFILE_COLUMS = {KEY_NICKNAME, KEY_AVATAR};

    @Override
    public boolean onCreate() {
        Log.i(TAG, "onCreate");
        // Returning true reports a successful load; no setup is done here, and the repository is
        // only fetched per query.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        LogUtils.i(TAG, "uri: " + uri);
        String[] packages = getCallingPackages();
        // getCallingPackages signals failure with an empty array rather than null, so the length
        // check is what rejects unknown callers.
        if (packages == null || packages.length <= 0) {
            LogUtils.e(TAG, "callingPackages is null return null");
            return null;
        } else {
            return doQuery(uri, projection, selection, selectionArgs, sortOrder,
                    uriMatcher.match(uri), packages);
        }
    }

    private Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, int code, String[] packages) {
        LogUtils.i(TAG, "doQuery");
        MatrixCursor cursor = new MatrixCursor(DATA_COLUMS);
        switch (code) {
            case CODE_GEN_TOKEN:
                break;
            case CODE_QUERY_USER_PROFILE:
                // The profile branch returns its own cursor with nickname and avatar columns.
                return getSimpleUserProfile();
            default:
        }
        // The token path and unmatched codes both end here, so callers get a null cursor for them.
        return null;
    }

    /**
     * 拿到caller 的package name
     */
    private String[] getCallingPackages() {
        try {
            // Within a binder call this is the UID of the remote process. Several packages can
            // share one UID, hence the array result.
            int callingUid = Binder.getCallingUid();
            String[] packages = getContext().getPackageManager().getPackagesForUid(callingUid);
            LogUtils.i(TAG, "getCallingPackages, callingUid = " + callingUid + ", packages size = " + (packages == null ? 0 : packages.length));

            if (packages == null) {
                LogUtils.i(TAG, "getCallingPackages fail, packages is null");
                return new String[0];
            }

            return packages;
        } catch (Exception ex) {
            LogUtils.e(TAG, "getCallingPackages, ex = " + ex.getMessage());
            return new String[0];
        }
    }

    private Cursor getSimpleUserProfile() {
        if (getContext() != null) {
            LoginResult cacheAccessToken =
                    Injection.INSTANCE.provideAccountRepository(getContext()).getAccessTokenBackup();
            // Both the cached token and its profile must exist. Null nickname or avatar values are
            // still returned as a row.
            if (cacheAccessToken != null && cacheAccessToken.getProfile() != null) {
                String nickname = cacheAccessToken.getProfile().getNickname();
                String avatar = cacheAccessToken.getProfile().getAvatar();
                MatrixCursor cursor = new MatrixCursor(USER_PROFILE_COLUMS);
                // There is exactly one row, with values in the same order as USER_PROFILE_COLUMS.
                cursor.addRow(new Object[]{nickname, avatar});
                Log.i(TAG, "query profile@[" + nickname + ", " + avatar + "]");
                return cursor;
            }
        }
        Log.i(TAG, "query profile@[null]");
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues,
                      @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

}
