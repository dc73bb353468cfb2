/*
 * Receives a string from the WebView as a ValueCallback and parses it into a
 * PermissionPurposeStyle. It passes the style, or null when the colors or the JSON are invalid, to
 * the stored callback. Nothing is delivered once the activity is finishing or destroyed.
 */
package app.webview2;

import android.util.Log;
import android.webkit.ValueCallback;

import com.solmerel.isle.MainActivity;

import org.json.JSONException;

import app.consent.PermissionPurposeStyle;
import app.crash3.CrashUtils;

import com.ralnevan.lite.AppSupport;

import kotlin.jvm.functions.Function1;

public final class ThemeSnapshotCallback implements ValueCallback {
    public final MainActivity activity;
    public final Function1 callback;

    public ThemeSnapshotCallback(MainActivity mainActivity, Function1 function1) {
        this.activity = mainActivity;
        this.callback = function1;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        PermissionPurposeStyle permissionPurposeStyle;
        String str = (String) value;
        MainActivity mainActivity = this.activity;
        CrashUtils.checkParameterNotNull(mainActivity, "this$0");
        Function1 function1 = this.callback;
        CrashUtils.checkParameterNotNull(function1, "$onStyle");
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        try {
            permissionPurposeStyle = AppSupport.parseThemeSnapshot(str);
        } catch (IllegalArgumentException e2) {
            Log.e("MainActivity", "Invalid permission dialog theme colors", e2);
            // Invalid colors produce a logged error and a null style, so the callback must accept
            // null.
            permissionPurposeStyle = null;
        } catch (Exception e) {
            // parseThemeSnapshot is Kotlin and declares no JSONException; other exceptions pass on.
            if (!(e instanceof JSONException)) {
                throw (RuntimeException) e;
            }
            Log.e("MainActivity", "Invalid permission dialog theme snapshot", e);
            permissionPurposeStyle = null;
        }
        function1.invoke(permissionPurposeStyle);
    }
}
