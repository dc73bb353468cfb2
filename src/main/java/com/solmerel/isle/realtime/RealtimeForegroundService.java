package com.solmerel.isle.realtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.bridge.EventTracker;
import app.realtime.DeniedAction;
import app.realtime.RealtimeEngine;
import app.realtime.ServiceBinder;
import com.ralnevan.lite.AppSupport;
import com.solmerel.isle.R;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Foreground service that keeps the realtime notifications engine alive while the app is in the
 * background. It shows a quiet ongoing notification, starts the shared RealtimeEngine and hands
 * bound clients a ServiceBinder so they can attach the WebView to the same engine.
 */
public final class RealtimeForegroundService extends Service {
    private static final String TAG = "RealtimeForegroundSvc";
    private static final String CHANNEL_ID = "realtime_service";
    // 3001 is the call notification and 3002..4001 the message notifications.
    private static final int NOTIFICATION_ID = 3000;

    /**
     * Set by MainActivity while it is started; told when the service could not enter the
     * foreground, so the activity can fall back to the in-process engine.
     */
    public static volatile Function1 stateCallback;

    // The running service, or null when none is created.
    public static volatile RealtimeForegroundService sInstance;

    // The process-wide engine, resolved on first use.
    public final Lazy callManager = LazyKt.lazy(() -> RealtimeEngine.CALL_UTILS.getCallManager(getApplicationContext()));

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("消息连接")
                .setContentText("正在接收新消息")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        try {
            EventTracker.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (IllegalStateException e) {
            // ForegroundServiceStartNotAllowedException (API 31+) is an IllegalStateException.
            String message = e.getMessage();
            DeniedAction deniedAction = new DeniedAction("start_foreground", e.getClass().getName(), StringsKt.take(message != null ? message : e.getClass().getSimpleName(), 240));
            AppSupport.Companion.reportServiceDenied(deniedAction, true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.i(TAG, "Realtime foreground service started");
        ((RealtimeEngine) this.callManager.getValue()).start();
        return START_STICKY;
    }

    /**
     * Passes a denied start on to the activity's callback, if one is set.
     */
    public final void onDenied(DeniedAction deniedAction) {
        Function1 callback = stateCallback;
        if (callback != null) {
            callback.invoke(deniedAction);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    private void ensureChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "消息连接", NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("保持新消息提醒的连接");
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
}
