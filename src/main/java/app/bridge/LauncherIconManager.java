/*
 * Switches the app's launcher entry between two activity aliases and reports which one is active,
 * answering bridge calls with JSON strings. handleLauncherCall dispatches on the method name.
 * getState reads the current alias state, and setIcon enables one alias and disables the other
 * through the PackageManager. Any other name yields an UNSUPPORTED error.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.b_2;

import app.crash3.CrashUtils;

import app.util.HashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherIconManager {
    public final Context appContext;
    public final ComponentName gongceAlias;
    public final ComponentName neiceAlias;
    public final PackageManager packageManager;

    public LauncherIconManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.packageManager = this.appContext.getPackageManager();
        // Both aliases are named by the package name plus a fixed suffix, so they are resolved in
        // the application's own package.
        this.gongceAlias = new ComponentName(this.appContext.getPackageName(), b_2.b(this.appContext.getPackageName(), ".LauncherGongceAlias"));
        this.neiceAlias = new ComponentName(this.appContext.getPackageName(), b_2.b(this.appContext.getPackageName(), ".LauncherNeiceAlias"));
    }

    public final String handleLauncherCall(String method, JSONObject params) throws JSONException {
        String result;
        if (CrashUtils.equalsNullSafe(method, "getState")) {
            String state = NetworkFailure.currentAliasState(this.appContext);
            // A null state is reported as an IO_ERROR response rather than as a missing field in
            // the data.
            if (state == null) {
                result = CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Invalid launcher alias state", null);
            } else {
                Object data = new JSONObject().put("supported", true).put("current", state);
                result = b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }
            return result;
        }
        if (!CrashUtils.equalsNullSafe(method, "setIcon")) {
            return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown method: ".concat(method), null);
        }
        // optString gives an empty string when key is absent, which fails the check below; params
        // must be non-null on this path.
        String key = params.optString("key");
        if (!CrashUtils.equalsNullSafe(key, "gongce") && !CrashUtils.equalsNullSafe(key, "neice")) {
            return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "key must be gongce or neice", null);
        }
        // Example: key neice enables neiceAlias and disables gongceAlias, and key gongce does the
        // reverse.
        ComponentName enabledComponent = CrashUtils.equalsNullSafe(key, "neice") ? this.neiceAlias : this.gongceAlias;
        ComponentName disabledComponent = !CrashUtils.equalsNullSafe(key, "neice") ? this.neiceAlias : this.gongceAlias;
        // 1 = enabled, 2 = disabled; flag 1 keeps the app running
        this.packageManager.setComponentEnabledSetting(enabledComponent, 1, 1);
        this.packageManager.setComponentEnabledSetting(disabledComponent, 2, 1);
        Object data2 = new JSONObject().put("current", key);
        return b_2.f(HashUtil.jsonOf("ok", true), "data", data2 == null ? JSONObject.NULL : data2, "toString(...)");
    }
}
