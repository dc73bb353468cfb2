/*
 * Gathers unrelated app helpers. An instance receives profile-installer results and logs them, and
 * another method launches an update installer. The companion holds static helpers for saved-state
 * restoration, permission-dialog theming, a device signing key, emoji-aware text deletion, the
 * realtime foreground service, the incoming-call notification channel and telemetry. Shared state
 * is the lazily created instance and the static flag that updateActivityFlag writes on
 * MainActivity. Theme parsing sends each color through parseDialogColor, a failed service start
 * goes through reportServiceDenied, and install outcomes reach telemetry through reportEvent.
 */
package com.ralnevan.lite

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.style.ReplacementSpan
import android.util.Log
import android.view.inputmethod.InputConnection
import androidx.activity.p_2
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import app.auth.AuthSessionCoordinator
import app.bridge.EventTracker
import app.crash.Stability
import app.crash.TelemetryClient
import actions.ActionRef
import app.consent.PermissionPurposeStyle
import app.realtime.DefaultDeniedAction
import app.realtime.DeniedAction
import app.rtc.CallExperience
import app.rtc.CallSettings
import app.storage.LoadCallback
import app.webview2.MainActivityAction
import com.solmerel.isle.MainActivity
import com.solmerel.isle.push.JPushReceiver
import com.solmerel.isle.realtime.RealtimeForegroundService
import kotlin.math.roundToInt
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Receives LoadCallback results and turns each into a log line under the ProfileInstaller tag; the
 * other instance methods are small adapters that return fixed values or pass their input through.
 */
class AppSupport : LoadCallback {
    fun isAllowed(s: String) = true

    /**
     * Codes 6, 7 and 8 are logged at error level with data cast to a Throwable, so for those codes
     * data must be null or a Throwable. Every other code logs at debug level, and any code not
     * listed, such as 9, logs an empty message.
     */
    override fun onResult(resultCode: Int, data: Any?) {
        val resultMsg = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        when (resultCode) {
            6,
            7,
            8 ->
                Log.e("ProfileInstaller", resultMsg, data as Throwable?)

            else -> Log.d("ProfileInstaller", resultMsg)
        }
    }

    fun onResult(callback: Any?, stateChanged: Boolean) = Unit

    fun shouldSkip(callback: Any?) = false

    /**
     * A null runnable matches a null message or a message without a callback. A non-null runnable
     * matches only when it equals the message's own callback, so a null message never matches a
     * non-null runnable.
     */
    fun isSameCallback(a: Any?, b: Any?): Boolean {
        val message = a as Message?
        val runnable = b as Runnable?
        return if (runnable == null)
            message == null || message.callback == null
        else
            message != null && runnable == message.callback
    }

    override fun onCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    fun onFlagChanged(flag: Boolean) = Unit

    fun passThroughFilters(filters: Array<InputFilter>) = filters

    /**
     * getPackageInfo throws PackageManager.NameNotFoundException when no package named s is
     * installed, so callers get an exception rather than null in that case.
     */
    fun getPackageSignatures(manager: PackageManager, s: String): Array<Signature>? { return manager.getPackageInfo(s, PackageManager.GET_SIGNATURES).signatures }

    /**
     * Success is reported only after startActivity returns. Any exception is logged and reported
     * as update_error with its class and message ("unknown" when the message is null), then
     * handled on the UI thread.
     */
    fun launchInstaller(activity: AppCompatActivity, file: File) {
        try {
            // The authority is the package name plus ".fileprovider". It has to match a
            // FileProvider declared for the app, or getUriForFile throws into the catch below.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent("android.intent.action.VIEW")
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // Without the read grant the installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            reportEvent("update_install_launch", emptyMap())
        } catch (e: Exception) {
            Log.e("UpdateInstaller", "Install launch failed", e)
            reportEvent("update_error", mapOf("action" to "install_launch", "error_class" to e.javaClass.simpleName, "error_message" to (e.message ?: "unknown")))
            activity.runOnUiThread(p_2(activity, 21, e))
        }
    }

    fun onEnabledChanged(enabled: Boolean) = Unit

    companion object {
        @Volatile var instance: AppSupport? = null; var fallbackInstance: AppSupport? = null

        @JvmStatic
        fun ensureInstance() {
            if (instance == null) synchronized(AppSupport::class.java) {
                if (instance == null) instance = AppSupport()
            }
        }

        @JvmStatic
        fun saturatedIncrement(l1: Long) = if (l1 > 9_223_372_036_854_775_806L) Long.MAX_VALUE else l1 + 1

        /**
         * With no saved state it starts from a copy of defaults, or empty when defaults is null.
         * Otherwise defaults are ignored and the state must hold "keys" and "values" lists of
         * equal length, paired by index. A missing list or mismatched sizes fails the check with
         * IllegalStateException.
         */
        fun restoreStateMap(savedState: Bundle?, defaults: Bundle?): SavedStateHandle {
            if (savedState == null) return if (defaults == null) SavedStateHandle() else SavedStateHandle(HashMap(defaults.keySet().associateWith { defaults.get(it) }))
            val keys = savedState.getParcelableArrayList<Parcelable>("keys")
            val values = savedState.getParcelableArrayList<Parcelable>("values")
            check(keys != null && values != null && keys.size == values.size) { "Invalid bundle passed as restored state" }
            val map = LinkedHashMap<String, Any?>(keys.size)
            val size = keys.size
            // A repeated key overwrites its earlier value, keeping the first position in the
            // LinkedHashMap.
            for (i in 0 until size) map[keys[i] as String] = values[i]
            return SavedStateHandle(map)
        }

        /**
         * Accepts "#"-prefixed hex through Color.parseColor, or rgb(...)/rgba(...) with three or
         * four comma-separated numbers; the prefix does not fix the count. For "rgba(255, 0, 0,
         * 0.5)" alpha becomes round(0.5 * 255) = 128, giving argb(128, 255, 0, 0); with three
         * numbers alpha is 1, so 255.
         */
        fun parseDialogColor(value: String): Int {
            if (value.startsWith("#")) return Color.parseColor(value)
            val matchEntire = Regex("rgba?\\(([^)]+)\\)").matchEntire(value)
            val channels = requireNotNull(matchEntire) { "Unsupported permission dialog color: $value" }
                .destructured.component1().split(',').map { it.trim().toString().toFloat() }
            require(channels.size == 3 || channels.size == 4) { "Failed requirement." }
            val rgb = channels.take(3)
            // RGB channels must lie in 0..255 and alpha in 0..1; fractional channels are rounded,
            // so 12.6 becomes 13.
            require(rgb.all { 0.0f <= it && it <= 255.0f }) { "Failed requirement." }
            val alpha = if (channels.size == 4) channels[3] else 1.0f
            require(alpha in 0.0f..1.0f) { "Failed requirement." }; return Color.argb((alpha * 255).roundToInt(), channels[0].roundToInt(), channels[1].roundToInt(), channels[2].roundToInt())
        }

        @JvmStatic
        fun getOrCreateDeviceKeyPair(): KeyPair {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val privateKey = keyStore.getKey("com.solmerel.isle.device_integrity.es256", null) as? PrivateKey
            val certificate = keyStore.getCertificate("com.solmerel.isle.device_integrity.es256")
            if (privateKey != null && certificate != null) return KeyPair(certificate.publicKey, privateKey)
            val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder("com.solmerel.isle.device_integrity.es256", KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build()
            generator.initialize(spec); return generator.generateKeyPair()
        }

        /**
         * Deletes only around a collapsed cursor and only when the range touches a ReplacementSpan (EmojiSpan is one). It
         * returns false in every other case, including a null editable or connection, negative
         * lengths, no cursor, or a selection.
         */
        fun deleteSurroundingTextSafely(connection: InputConnection?, editable: Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
            if (editable == null || connection == null || beforeLength < 0 || afterLength < 0) return false
            var start = Selection.getSelectionStart(editable); var end = Selection.getSelectionEnd(editable)
            if (start == -1 || end == -1 || start != end) return false
            // Each walk below returns -1 on a broken surrogate pair; running past the text's start
            // or end stops at 0 or length instead.
            if (inCodePoints) {
                // Walk back by code points; -1 when a surrogate pair is broken
                start = run {
                    var remaining = maxOf(beforeLength, 0)
                    val length = editable.length
                    if (start < 0 || length < start || remaining < 0) return@run -1
                    var index = start
                    var waitingHighSurrogate = false
                    // Example: in "a" followed by an emoji stored as a pair at indices 1 and 2,
                    // cursor 3 and beforeLength 1, index 2 is a low surrogate and sets
                    // waitingHighSurrogate, index 1 completes the pair, and start becomes 1.
                    while (remaining != 0) {
                        index--
                        if (index < 0) return@run if (waitingHighSurrogate) -1 else 0
                        val candidate = editable[index]
                        if (waitingHighSurrogate) {
                            if (!candidate.isHighSurrogate()) return@run -1
                            waitingHighSurrogate = false
                            remaining--
                        } else if (!candidate.isSurrogate()) {
                            remaining--
                        } else if (candidate.isHighSurrogate()) {
                            // A high surrogate reached with no low surrogate after it, as when the
                            // cursor sits between a pair's halves, aborts with -1.
                            return@run -1
                        } else {
                            waitingHighSurrogate = true
                        }
                    }
                    index
                }
                // Walk forward by code points; -1 when a surrogate pair is broken
                end = run {
                    var remaining = maxOf(afterLength, 0)
                    val length = editable.length
                    if (end < 0 || length < end || remaining < 0) return@run -1
                    var index = end
                    var waitingLowSurrogate = false
                    while (remaining != 0) {
                        // Mirrors the backward walk: a high surrogate must be followed by a low
                        // one, and reaching the end mid-pair gives -1.
                        if (index >= length) return@run if (waitingLowSurrogate) -1 else length
                        val candidate = editable[index]
                        if (waitingLowSurrogate) {
                            if (!candidate.isLowSurrogate()) return@run -1
                            waitingLowSurrogate = false
                            remaining--
                            index++
                        } else if (!candidate.isSurrogate()) {
                            remaining--
                            index++
                        } else if (candidate.isLowSurrogate()) {
                            return@run -1
                        } else {
                            waitingLowSurrogate = true
                            index++
                        }
                    }
                    index
                }
                // Either walk failing means the range would split a pair, so nothing is deleted.
                if (start == -1 || end == -1) return false
            } else {
                // Counts UTF-16 units and clamps to the text: cursor 2 with beforeLength 5 gives
                // start 0.
                start = maxOf(start - beforeLength, 0); end = Math.min(end + afterLength, editable.length)
            }
            val spans = editable.getSpans(start, end, ReplacementSpan::class.java)
            if (spans == null || spans.isEmpty()) return false
            // Widens the range to cover every touched ReplacementSpan, so an emoji's code units are
            // never partly removed.
            for (span in spans) { val spanStart = editable.getSpanStart(span); val spanEnd = editable.getSpanEnd(span); start = Math.min(spanStart, start); end = Math.max(spanEnd, end) }
            // The deletion is applied to the editable directly, bracketed by a batch edit on the
            // connection; the clamp keeps the widened range inside the text.
            start = maxOf(start, 0); end = Math.min(end, editable.length); connection.beginBatchEdit(); editable.delete(start, end); connection.endBatchEdit(); return true
        }

        /**
         * When notifyListener is true the denial is also forwarded to the running service
         * instance; if none is set, only the log and tracking happen.
         */
        fun reportServiceDenied(deniedAction: DeniedAction, notifyListener: Boolean) {
            Log.w("RealtimeForegroundSvc", "Realtime foreground service ${deniedAction.action} denied: ${deniedAction.reason}")
            EventTracker.trackEvent("realtime_foreground_service_denied", mapOf("action" to deniedAction.action, "error_class" to deniedAction.errorClass, "reason" to deniedAction.reason))
            if (notifyListener) RealtimeForegroundService.sInstance?.onDenied(deniedAction)
        }

        @JvmStatic
        fun createCallNotificationChannel(context: Context) {
            val manager = context.getSystemService("notification") as NotificationManager
            val legacy = JPushReceiver.legacyChannelIds
            val size = legacy.size
            for (i in 0 until size) { val id = legacy[i]; if (id != "incoming_calls_v3") manager.deleteNotificationChannel(id) }
            if (manager.getNotificationChannel("incoming_calls_v3") != null) return
            manager.createNotificationChannel(NotificationChannel("incoming_calls_v3", "来电通知", NotificationManager.IMPORTANCE_HIGH).apply { description = "AI 来电通知"; enableVibration(true); setSound(null, null) })
        }

        @JvmStatic
        fun findPackageEntry(s: String): CallExperience? {
            val entries = CallExperience.entries
            for (entry in entries) {
                if (entry.value == s) {
                    return entry
                }
            }
            return null
        }

        @JvmStatic
        fun findEntryByName(s: String): CallSettings? {
            val entries = CallSettings.entries
            for (entry in entries) {
                if (entry.value == s) {
                    return entry
                }
            }
            return null
        }

        @JvmStatic
        fun parseThemeSnapshot(snapshot: String?): PermissionPurposeStyle { val json = snapshot ?: throw IllegalArgumentException("Required value was null.".toString()); val value = JSONTokener(json).nextValue() as? String ?: throw IllegalArgumentException("Permission dialog theme snapshot must be a JSON string".toString()); val json2 = JSONObject(value); return PermissionPurposeStyle(parseDialogColor(json2.getString("background")), parseDialogColor(json2.getString("textPrimary")), parseDialogColor(json2.getString("textSecondary")), parseDialogColor(json2.getString("brand")), parseDialogColor(json2.getString("onBrand")), parseDialogColor(json2.getString("overlay"))) }

        @JvmStatic
        fun filterToJson(set: Set<String>, map: Map<*, *>): JSONObject { val json = JSONObject(); for ((rawKey, value) in map) { val key = rawKey as String; if (key !in set) continue; if (value is String) json.put(key, value); else if (value is Number) json.put(key, value); else if (value is Boolean) json.put(key, value) }; return json }

        @JvmStatic
        fun updateActivityFlag(flag: Boolean) { MainActivity.keepWebViewRunning = flag; val activity = MainActivity.instanceRef?.get() ?: return; if (Looper.myLooper() == Looper.getMainLooper()) activity.syncMonitorState() else activity.runOnUiThread(MainActivityAction(activity, 2)) }

        @JvmStatic
        fun startRealtimeService(context: Context): ActionRef { if (!AuthSessionCoordinator.isBoundSession(null)) return DeniedAction("start", "IntegritySessionState", "integrity_not_bound"); val intent = Intent(context, RealtimeForegroundService::class.java); return try { context.startForegroundService(intent); DefaultDeniedAction.INSTANCE } catch (e: IllegalStateException) { val throwable = e; val deniedAction = DeniedAction("start", throwable.javaClass.name, (throwable.message ?: throwable.javaClass.simpleName).take(240)); reportServiceDenied(deniedAction, false); deniedAction } }

        @JvmStatic
        fun reportEvent(s: String, map: Map<String, Any?>) {
            TelemetryClient.instance?.sendInBackground(Stability.STABILITY, s, map)
        }
    }
}
