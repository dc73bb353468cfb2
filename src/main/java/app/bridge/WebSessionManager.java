/*
 * Handles the app side of login and logout for the WebView. After a session is bound, it syncs the
 * push token and runs onReset. When notifications are allowed, it also starts the realtime
 * service, falling back to an in-process engine when that start is denied. On reset it clears
 * local push sync state, wipes WebView data on the main thread, resets the realtime engine and
 * stops its foreground service.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;


import app.auth.LogoutAuthSnapshot;
import app.auth.SessionRefresher;
import app.crash3.CrashUtils;
import app.crash3.PushTokenSync;
import app.realtime.DefaultDeniedAction;
import app.realtime.DeniedAction;
import app.realtime.RealtimeEngine;
import actions.ActionRef;
import com.solmerel.isle.realtime.RealtimeForegroundService;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class WebSessionManager implements NativeAuthBridgeCallbacks {
    public final WebView webView;
    public final SessionRefresher sessionStore;
    public final Function0 onReset;
    public final Context context;

    public WebSessionManager(WebView webView, SessionRefresher sessionStore, Function0 onReset) {
        this.webView = webView;
        this.sessionStore = sessionStore;
        this.onReset = onReset;
        // Holding the application context means this object does not keep the WebView's activity
        // context alive.
        Context applicationContext = webView.getContext().getApplicationContext();
        CrashUtils.checkExpressionValueIsNotNull(applicationContext, "getApplicationContext(...)");
        this.context = applicationContext;
    }

    /**
     * Only RuntimeException is caught and logged with the stage name; an Error still propagates to
     * the caller.
     */
    public static void runSafely(String stage, Function0 block) {
        try {
            block.invoke();
        } catch (RuntimeException e) {
            Log.w("BridgeAuth", "Web session cleanup failed at " + stage, e);
        }
    }

    public final void refreshPermissions() {
        Context context = this.context;
        PushTokenSync.INSTANCE.ensureSynced(context);
        onReset.invoke();
        // Below API 33, notifications need no runtime grant. From 33 on, POST_NOTIFICATIONS must
        // be granted, a result of 0 meaning PERMISSION_GRANTED; without it, the realtime service
        // is not started at all.
        if (Build.VERSION.SDK_INT < 33 || EventTracker.checkPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
            ActionRef ref = com.ralnevan.lite.AppSupport.Companion.startRealtimeService(context);
            // The default denied action and any result that is not a DeniedAction end here. Only
            // another DeniedAction leads to the in-process fallback, which is posted to the
            // WebView's thread.
            if (CrashUtils.equalsNullSafe(ref, DefaultDeniedAction.INSTANCE)) return;
            if (!(ref instanceof DeniedAction)) return;
            SessionCleanupTask task = new SessionCleanupTask(this, 1);
            webView.post(task);
        }
    }

    // Called by BridgeRunnable2 once a stored login session is bound.
    public final void onSessionBound() {
        refreshPermissions();
    }

    public final void reset(LogoutAuthSnapshot snapshot) {
        Context context = this.context;
        CrashUtils.checkParameterNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("jpush_token_prefs", Context.MODE_PRIVATE);
        String synced = prefs.getString("synced_device_id", null);
        // Prefer the synced device id and fall back to the stored one.
        String deviceId = null;
        if (synced != null) {
            deviceId = StringsKt.trim(synced).toString();
            // A value that is blank after trimming counts as missing, so "  " falls through to the
            // stored device_id.
            if (deviceId.length() <= 0) {
                deviceId = null;
            }
        }
        if (deviceId == null) {
            String stored = prefs.getString("device_id", null);
            if (stored != null && !stored.isEmpty()) {
                deviceId = StringsKt.trim(stored).toString();
                if (deviceId.length() <= 0) {
                    deviceId = null;
                }
            }
        }
        synchronized (PushTokenSync.lock) {
            PushTokenSync.cachedSession = null;
        }
        // Marks the token as unsynced and drops the synced records in one apply, which writes to
        // disk asynchronously.
        context.getSharedPreferences("jpush_token_prefs", Context.MODE_PRIVATE).edit().putBoolean("synced", false).remove("synced_registration_id").remove("synced_device_id").remove("synced_permission").remove("synced_app_version").remove("synced_environment").remove("sync_contract_version").remove("synced_session_generation").apply();
        // The logout network step (merged lambda m_2 kind 7, given the snapshot tokens and the
        // device id) has no body anywhere in the project and no endpoint names it, so it is not
        // run; the local cleanup below goes on without it.
        // new Thread(new m_2(this, snapshot, deviceId, 7)).start();
        SessionCleanupTask cleanupTask = new SessionCleanupTask(
            this,
            0
        );
        // WebView methods must run on the WebView's thread, so the data wipe is posted rather than
        // run inline; the engine reset and service stop below do not wait for it.
        webView.post(cleanupTask);
        RealtimeEngine engine = RealtimeEngine.CALL_UTILS.getCallManager(this.context);
        engine.reset();
        this.context.stopService(new Intent(this.context, RealtimeForegroundService.class));
    }
}
