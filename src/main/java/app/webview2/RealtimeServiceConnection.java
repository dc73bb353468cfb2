/*
 * Binds MainActivity to the realtime foreground service. On connect it stores the service, sets
 * both binding flags and attaches the activity's WebView to the service's RealtimeEngine. On
 * disconnect it clears all three fields and reports a failure, but only while the activity is
 * started and has a WebView.
 */
package app.webview2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.webkit.WebView;

import com.solmerel.isle.MainActivity;
import com.solmerel.isle.realtime.RealtimeForegroundService;

import app.crash3.CrashUtils;
import app.realtime.RealtimeEngine;
import app.realtime.ServiceBinder;

public final class RealtimeServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public RealtimeServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        CrashUtils.checkParameterNotNull(componentName, "name");
        CrashUtils.checkParameterNotNull(iBinder, "service");
        // A binder of any other type is ignored, and the activity's service fields keep their
        // previous values.
        ServiceBinder serviceBinder = iBinder instanceof ServiceBinder ? (ServiceBinder) iBinder : null;
        if (serviceBinder == null) {
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.realtimeService = serviceBinder.service;
        mainActivity.isBindingService = true;
        mainActivity.isServiceBound = true;
        RealtimeForegroundService realtimeForegroundService = mainActivity.realtimeService;
        if (realtimeForegroundService != null) {
            WebView webView = mainActivity.webView;
            // The WebView must be set before the service connects; otherwise throwUninitialized
            // ends this call with an exception.
            if (webView == null) {
                CrashUtils.throwUninitialized("webView");
                throw null;
            }
            ((RealtimeEngine) realtimeForegroundService.callManager.getValue()).attachWebView(webView);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        CrashUtils.checkParameterNotNull(componentName, "name");
        MainActivity mainActivity = this.activity;
        mainActivity.isServiceBound = false;
        mainActivity.isBindingService = false;
        mainActivity.realtimeService = null;
        // A disconnect while the activity is stopped, or before its WebView exists, is recorded
        // silently.
        if (mainActivity.isStarted && mainActivity.webView != null) {
            mainActivity.handleForegroundServiceFailure("foreground_service_disconnected");
        }
    }
}
