/*
 * Runs an ongoing call as a foreground service. onStartCommand dispatches on three intent actions:
 * START_DIALING and START_CONNECTED post the call notification through startCallForeground, and
 * STOP removes it and stops the service. connectedSince keeps the moment the call first connected,
 * so repeated connected starts reuse the same chronometer base; dialing and STOP reset it to zero.
 * A partial wake lock is taken only after a connected start succeeds, and it is released on STOP,
 * before any new lock and in onDestroy. The "call_service" channel is created in onCreate, before
 * any notification on it is built.
 */
package com.solmerel.isle.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.call2.CallBinder
import app.bridge.EventTracker
import app.call.CallUtils
import app.crash3.CrashUtils
import com.solmerel.isle.MainActivity
import com.solmerel.isle.R
import app.rtc.MediaMode
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground Service for an ongoing call.
 *
 * Started when a call is dialing or connects, and stopped on the STOP action.
 */
class CallForegroundService : Service() {

    companion object {
        @JvmField
        val activeSessions = ConcurrentHashMap<String, Any>()

        // The same map for the Java callers that reach it through the companion.
        fun getActiveSessions(): ConcurrentHashMap<String, Any> = activeSessions

        /**
         * Both the dialing and the connected stage post under this one id, so a connected start
         * replaces the dialing notification instead of adding a second one.
         */
        private const val callNotificationId = 3001
    }

    private val binder = CallBinder()
    /**
     * Null whenever no lock is held, because releaseWakeLock clears it after releasing.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Epoch millis of the first connected start, or 0 while dialing or stopped.
     */
    private var connectedSince: Long = 0

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without an intent there is no action to dispatch; START_NOT_STICKY means the system does
        // not recreate the service after killing it.
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            "com.solmerel.isle.call.START_CONNECTED" -> {
                // Only the first connected start sets the time. If the call connects at T and
                // START_CONNECTED arrives again at T+30000, the chronometer still counts from T.
                if (connectedSince == 0L) {
                    connectedSince = System.currentTimeMillis()
                }
                val sessionId = intent.getStringExtra("session_id") ?: ""
                val callerName = intent.getStringExtra("caller_name") ?: "AI"
                // A missing or unknown media_mode falls back to AUDIO, whose foreground type
                // leaves out the camera.
                val mediaMode = CallUtils.findMediaMode(intent.getStringExtra("media_mode")) ?: MediaMode.AUDIO
                val ok = startCallForeground(sessionId, callerName, connected = true, mediaMode = mediaMode)
                if (ok) {
                    val pm = getSystemService(POWER_SERVICE) as? PowerManager
                    if (pm != null) {
                        // Any earlier lock is released before it is replaced, so a repeated
                        // connected start never leaves a second lock held.
                        releaseWakeLock()
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "isle:call").apply {
                            // 60 * 60 * 1000 = 3,600,000 ms, which is one hour; after that the
                            // lock frees itself even if STOP never arrives.
                            acquire(60 * 60 * 1000L)
                        }
                    }
                }
            }
            "com.solmerel.isle.call.START_DIALING" -> {
                // Reset here so that the next connected start records a fresh start time.
                connectedSince = 0
                val sessionId = intent.getStringExtra("session_id") ?: ""
                val callerName = intent.getStringExtra("caller_name") ?: "AI"
                val mediaMode = CallUtils.findMediaMode(intent.getStringExtra("media_mode")) ?: MediaMode.AUDIO
                startCallForeground(sessionId, callerName, connected = false, mediaMode = mediaMode)
            }
            "com.solmerel.isle.call.STOP" -> {
                connectedSince = 0
                releaseWakeLock()
                // The notification is removed before stopSelf; onDestroy calls releaseWakeLock
                // again, which then finds nothing to release.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Posts the call notification and moves the service to the foreground.
     *
     * The result is reported to the session listeners; if startForeground is
     * refused, the failure is reported, the service stops and false is returned.
     */
    private fun startCallForeground(sessionId: String, callerName: String, connected: Boolean, mediaMode: MediaMode): Boolean {
        // A tap reopens MainActivity with the session id; CLEAR_TOP and SINGLE_TOP reuse a running
        // instance instead of stacking a new one.
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("session_id", sessionId)
            putExtra("from_incoming_call", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras are
        // replaced by the latest session id on each post.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val hangupIntent = Intent(this, HangupBroadcastReceiver::class.java).apply {
            action = "com.solmerel.isle.call.ACTION_HANGUP"
        }
        val hangUpPendingIntent = PendingIntent.getBroadcast(
            this, 0, hangupIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // When no bitmap loads, the Person is built without an icon.
        val largeIcon = EventTracker.loadBitmap(this, 256)

        val person = Person.Builder()
            .setName(callerName)
            .apply { largeIcon?.let { setIcon(IconCompat.createWithBitmap(it)) } }
            .build()

        val builder = NotificationCompat.Builder(this, "call_service")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
        // androidx.core 1.8 has no CallStyle: the platform CallStyle is applied below on API 31+,
        // and older releases get the hang-up button as a plain action, as the compat style does.
        if (Build.VERSION.SDK_INT < 31) {
            builder.addAction(0, "挂断", hangUpPendingIntent)
        }

        if (connected) {
            builder.setUsesChronometer(true)
            // A connected start always sets connectedSince first, so the current time here only
            // guards the zero case.
            builder.setWhen(if (connectedSince > 0) connectedSince else System.currentTimeMillis())
        } else {
            builder.setShowWhen(false)
                .setContentText("正在连接…")
        }

        var notification = builder.build()
        if (Build.VERSION.SDK_INT >= 31) {
            // recoverBuilder turns the compat notification back into a platform builder so that
            // CallStyle can attach the hang-up intent.
            notification = Notification.Builder.recoverBuilder(this, notification)
                .setStyle(Notification.CallStyle.forOngoingCall(person.toAndroidPerson(), hangUpPendingIntent))
                .build()
        }

        // VIDEO adds the camera type on top of the two types that AUDIO uses.
        val fgsType = when (mediaMode) {
            MediaMode.VIDEO -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            MediaMode.AUDIO -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        }
        try {
            EventTracker.startForeground(this, callNotificationId, notification, fgsType)
            // Listeners receive Unit on success and a failure value from CrashUtils.toFailure
            // otherwise.
            CallUtils.notifySessionListeners(Unit, sessionId)
            return true
        } catch (e: Exception) {
            // Video calls need the CAMERA type, so they get no fallback.
            if (mediaMode == MediaMode.VIDEO) {
                Log.w("CallForegroundService", "startForeground with CAMERA type failed", e)
                CallUtils.notifySessionListeners(CrashUtils.toFailure(e), sessionId)
                stopSelf()
                return false
            }
            Log.w("CallForegroundService", "startForeground with MICROPHONE type failed, falling back to PHONE_CALL only", e)
            return try {
                // An audio call whose microphone plus phone-call start throws retries with the
                // phone-call type alone; if that also throws, the service stops and reports false.
                EventTracker.startForeground(this, callNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                CallUtils.notifySessionListeners(Unit, sessionId)
                true
            } catch (retryEx: Exception) {
                CallUtils.notifySessionListeners(CrashUtils.toFailure(retryEx), sessionId)
                stopSelf()
                false
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    private fun releaseWakeLock() {
        // The isHeld check matters because a lock that has already timed out can't be released
        // again without an exception.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            "call_service",
            "通话",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "正在通话中"
            // The channel has low importance and no sound, matching the silent, alert-once
            // notification.
            setSound(null, null)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}
