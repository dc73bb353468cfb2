package com.solmerel.isle;

import android.app.Application;
import android.content.Context;

import app.auth.PersistenceDiagnostics;
import app.auth.TokenStore;
import app.bridge.EventTracker;
import app.consent.PrivacyConsentStore;
import app.crash.CrashHandler;
import app.crash.MemorySampler;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;
import app.integrity.SignedRequestFactory;
import app.realtime.EvidenceUploader;
import app.realtime.RealtimeEvidenceLogger;
import app.rtc.PermissionProbe;
import app.update.Analytics;
import app.webview2.RtcCallbackTask;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.ralnevan.lite.AppSupport;

/**
 * Process start: app context, crash handler, telemetry client, call notification channel and the
 * evidence logger. JPush and the push-token sync wait for privacy consent: until the policy is
 * accepted JPush collection stays off, and initialize runs from the consent follow-up
 * (MainActivityAction kind 4) instead.
 */
public final class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        CrashUtils.appContext = context;
        // The crash SDK's own state: CrashUtils reads the app context from it for its log files.
        com.ralnevan.lite.f_2.a = context;
        // The handler reports, then hands the exception on to the one installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        // Telemetry events are signed with the device key over the integrity snapshot of this app.
        TelemetryClient client = new TelemetryClient(context, "https://backend.example/telemetry/events",
                new SignedRequestFactory(new PermissionProbe(context, 3)), MemorySampler.INSTANCE);
        TelemetryClient.instance = client;
        // A crash report kept from the last run, or a session that died in the foreground, is sent now.
        CrashUtils.flushPendingCrash(context, client);
        AppSupport.createCallNotificationChannel(context);
        EventTracker.evidenceLogger = new RealtimeEvidenceLogger(context);
        // The evidence uploader exports that log and sends it under the signed-in session.
        EvidenceUploader.appContext = context;
        TokenStore tokenStore = new TokenStore(context);
        EvidenceUploader.client = Analytics.createSessionRefresher(context, tokenStore);
        if (new PrivacyConsentStore(context).isPolicyAccepted()) {
            JCollectionAuth.setAuth(context, true);
            initialize(tokenStore, new PersistenceDiagnostics(context));
        } else {
            JCollectionAuth.setAuth(context, false);
        }
    }

    /**
     * Runs once privacy consent is given: JPush init, the pending auth diagnostics, then the
     * push-token sync and the realtime start (RtcCallbackTask tag 0).
     */
    public final void initialize(TokenStore tokenStore, PersistenceDiagnostics diagnostics) {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        // Sending blocks on the network, so the queued diagnostics go out on their own thread.
        if (diagnostics.hasPending()) {
            new Thread(diagnostics::flushPending).start();
        }
        new RtcCallbackTask(this, 0, tokenStore).invoke();
    }
}
