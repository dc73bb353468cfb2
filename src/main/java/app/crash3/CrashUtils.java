/*
 * Gathers crash and device diagnostics and passes them to telemetry, alongside unrelated static
 * helpers for null checks, collections, coroutines, text layout, files and URLs. A Java crash goes
 * through reportUncaughtException, which formats a bounded stack trace, merges in
 * buildCommonParams and tries a blocking send. If that send does not succeed, savePendingCrash
 * writes the payload to SharedPreferences, and flushPendingCrash sends it on a later start and
 * also reports any session still marked alive. Crash log files sit in apmlite subfolders of the
 * app's files directory, and their paths are cached in static fields after the first call.
 * appContext is shared process-wide and must be set before crash persistence or the system-memory
 * probe can work.
 */
package app.crash3;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnevan.lite.nativecrash.NativeImpl;
import com.ralnevan.lite.runtime.ConfigManager;
import com.solmerel.isle.MainActivity;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImpl_commonKt;

import app.crash.Stability;
import app.crash.TelemetryClient;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;

import okhttp3.HttpUrl;
import okhttp3.Response;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import app.rtc.CallExperience;
import app.rtc.CallSettings;
import app.rtc.MediaMode;

import okhttp3.sse.EventSource;

import app.integrity.SafeHttp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crash report collection, crash log files and assorted runtime helpers.
 */
public abstract class CrashUtils {
    /**
     * The preferences file and key are shared by savePendingCrash and flushPendingCrash, so a
     * payload written by one is the one the other reads and sends.
     */
    private static final String PREFS_NAME = "crash_reporter";
    private static final String KEY_PENDING_CRASH = "pending_crash";
    public static File cacheDir;
    /**
     * Cache for getFilesDirPath. Once it is non-empty, every later call returns it whatever
     * context is passed.
     */
    public static String filesDirPath;
    /**
     * Built once by getTrackInfoFile. Its day directory is fixed at the first call for the rest of
     * the process.
     */
    public static File trackInfoFile;
    /**
     * Used by savePendingCrash and buildCommonParams. While it is null, a crash cannot be
     * persisted and the available-memory entry is left out of the common parameters.
     */
    public static Context appContext;
    public static long lastSendTime;
    public static long lastDumpTime = -30 * 1000;
    /**
     * Cached by getCrashCommonLogDir, so the first context and f_2.f() value seen decide the
     * directory for the whole process.
     */
    public static File crashLogDir;

    /**
     * Three-way comparison that avoids subtraction, so extreme values such as Integer.MIN_VALUE
     * against 1 cannot overflow and return the wrong sign.
     */
    public static int compareInts(int first, int second) {
        return first < second ? -1 : first == second ? 0 : 1;
    }

    /**
     * Null sorts before any non-null value, and two nulls (or the same reference) compare equal
     * without calling compareTo.
     */
    public static int compareValues(Comparable first, Comparable second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    /** Persists the payload to SharedPreferences and returns it for reuse. */
    public static String savePendingCrash(LinkedHashMap data) {
        // Any failure, including a key that is not a String (ClassCastException), is logged and
        // gives null, so callers cannot tell a failed write from a missing context.
        try {
            Context context = appContext;
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject();
            // Entries are copied one by one into a JSONObject so the payload can be stored as one
            // string and rebuilt key by key in flushPendingCrash.
            for (Object item : data.entrySet()) {
                Map.Entry e = (Map.Entry) item;
                json.put((String) e.getKey(), e.getValue());
            }
            String payload = json.toString();
            // commit() writes to disk before returning, so the report survives the process ending.
            prefs.edit().putString(KEY_PENDING_CRASH, payload).commit();
            return payload;
        } catch (Exception e) {
            Log.w("CrashReporter", "Failed to persist crash report", e);
            return null;
        }
    }

    /**
     * Start-up half of crash reporting, run once the telemetry client exists. A crash report
     * that savePendingCrash kept is sent (PendingCrashFlusher mode 1 removes it once delivered).
     * A session still marked alive by MainActivity ended without onStop/onDestroy, so the process
     * died in the foreground without a Java report: that is sent as native_crash with the last
     * memory sample, and the marker is cleared.
     */
    public static void flushPendingCrash(Context context, TelemetryClient client) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored payload is left in place here. Only the flusher thread, or the
        // unreadable-payload branch below, removes it.
        String pending = prefs.getString(KEY_PENDING_CRASH, null);
        if (pending != null) {
            try {
                JSONObject json = new JSONObject(pending);
                LinkedHashMap props = new LinkedHashMap();
                // Values come back as the types org.json produced when parsing (String, Integer,
                // Long, Double, Boolean, nested JSON), not as the objects that were saved.
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    props.put(key, json.get(key));
                }
                // Delivery runs on its own thread because this method can be called from start-up
                // code that must not block on the network.
                new Thread(new app.crash.PendingCrashFlusher(client, props, context, pending, 1)).start();
            } catch (Exception e) {
                // An unreadable report can never be sent, so it is dropped.
                Log.w("CrashReporter", "Dropping unreadable pending crash", e);
                prefs.edit().remove(KEY_PENDING_CRASH).apply();
            }
        }
        // The alive flag is cleared before the report is sent, so one unclean exit is reported at
        // most once even if this send fails.
        if (prefs.getBoolean("session_alive", false)) {
            // A missing start time reads as 0, and that value turns off the session duration
            // below.
            long startMs = prefs.getLong("session_start_ms", 0L);
            prefs.edit().putBoolean("session_alive", false).apply();
            LinkedHashMap props = new LinkedHashMap();
            props.put("feature", "android_app_runtime");
            props.put("error_class", "PreviousSessionDied");
            props.put("reason", "unclean_exit");
            // Keys from the saved memory snapshot overwrite any of the fixed keys above that share
            // a name, because putAll runs after them.
            LinkedHashMap snapshot = app.crash.MemorySampler.loadSnapshot(context);
            if (snapshot != null) {
                props.putAll(snapshot);
                Object sampleTs = snapshot.get("sample_ts");
                if (sampleTs instanceof Number) {
                    long sampledAt = ((Number) sampleTs).longValue();
                    // Example: a sample taken at 1,000 ms and a flush at 6,000 ms give
                    // last_sample_age_ms 5,000.
                    props.put("last_sample_age_ms", System.currentTimeMillis() - sampledAt);
                    // The duration is only added when the sample was taken at or after the
                    // recorded start, which keeps a sample older than the session from giving a
                    // negative length.
                    if (startMs > 0L && sampledAt >= startMs) {
                        props.put("session_duration_ms", sampledAt - startMs);
                    }
                }
            }
            client.sendInBackground(Stability.STABILITY, "native_crash", props);
        }
    }

    /**
     * Collect a snapshot of device and OS state.
     */
    public static LinkedHashMap<String, Object> collectDeviceInfo(Context ctx) {
        // System services are taken from the application context so the probes do not depend on
        // the lifetime of the given context.
        Context appCtx = ctx.getApplicationContext();
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();

        // Every probe writes its key even when it fails or finds nothing, using "" as the
        // fallback. The map therefore always has the same eight keys in the same order.
        String mfr = Build.MANUFACTURER;
        info.put("manufacturer", mfr != null ? mfr : "");
        String brand = Build.BRAND;
        info.put("brand", brand != null ? brand : "");
        String display = Build.DISPLAY;
        info.put("rom", display != null ? display : "");
        info.put("sdk_int", Build.VERSION.SDK_INT);

        // WebView package and version
        try {
            // getCurrentWebViewPackage can throw or return null on some devices, so both WebView
            // keys fall back to "" in either case.
            PackageInfo wpi = WebView.getCurrentWebViewPackage();
            String pkg = wpi != null ? wpi.packageName : null;
            info.put("webview_pkg", pkg != null ? pkg : "");
            String ver = wpi != null ? wpi.versionName : null;
            info.put("webview_ver", ver != null ? ver : "");
        } catch (Throwable ignored) {
            info.put("webview_pkg", "");
            info.put("webview_ver", "");
        }

        // Battery power-save mode
        try {
            Object pmSvc = appCtx.getSystemService(Context.POWER_SERVICE);
            PowerManager pm = pmSvc instanceof PowerManager ? (PowerManager) pmSvc : null;
            // A missing PowerManager reports "false" rather than "", because the null check is
            // inside the boolean expression.
            info.put("power_save", String.valueOf(pm != null && pm.isPowerSaveMode()));
        } catch (Throwable ignored) {
            info.put("power_save", "");
        }

        // Background data restriction
        try {
            Object cmSvc = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = cmSvc instanceof ConnectivityManager ? (ConnectivityManager) cmSvc : null;
            // Any status other than the three handled below, including no ConnectivityManager,
            // gives "".
            Integer bgStatus = cm != null ? cm.getRestrictBackgroundStatus() : null;
            // Translate to readable string
            String bgStr;
            if (bgStatus != null && bgStatus == 3) bgStr = "enabled";          // RESTRICT_BACKGROUND_STATUS_ENABLED
            else if (bgStatus != null && bgStatus == 2) bgStr = "whitelisted";  // RESTRICT_BACKGROUND_STATUS_WHITELISTED
            else if (bgStatus != null && bgStatus == 1) bgStr = "disabled";     // RESTRICT_BACKGROUND_STATUS_DISABLED
            else bgStr = "";
            info.put("data_saver", bgStr);
        } catch (Throwable ignored) {
            info.put("data_saver", "");
        }

        return info;
    }

    /**
     * Report an uncaught Java exception. Called from Thread.UncaughtExceptionHandler.
     */
    public static void reportUncaughtException(String threadName, Throwable ex) {
        // Build stack trace, limited in cause depth and frames per cause
        final int maxCauseDepth = 5;
        final int maxFramesPerCause = 30;
        Throwable currentException = ex;
        StringBuilder sb = new StringBuilder();
        sb.append("Thread: ").append(threadName).append("\n");
        int causeDepth = 0;
        while (currentException != null && causeDepth < maxCauseDepth) {
            if (causeDepth > 0) sb.append("\nCaused by: ");
            sb.append(currentException.getClass().getName())
              .append(": ").append(currentException.getMessage()).append("\n");
            StackTraceElement[] elements = currentException.getStackTrace();
            List frames;
            // The first 30 frames are copied because the top of each trace is the part kept.
            if (maxFramesPerCause < elements.length) {
                ArrayList firstFrames = new ArrayList<>(maxFramesPerCause);
                int count = 0;
                for (StackTraceElement element : elements) {
                    firstFrames.add(element);
                    if (++count == maxFramesPerCause) {
                        break;
                    }
                }
                frames = firstFrames;
            } else {
                frames = ArraysKt.toList(elements);
            }
            for (Object element : frames) {
                sb.append("  at ").append((StackTraceElement) element).append("\n");
            }
            currentException = currentException.getCause();
            causeDepth++;
        }
        // The whole text, thread line included, is cut to its first 4,096 characters after it is
        // built, so deep traces lose their last causes first.
        String stackTrace = StringsKt.take(sb.toString(), 4096);

        LinkedHashMap data = buildCommonParams();
        data.put("error_class", "JavaUnhandledException");
        // A null message becomes "" here, unlike the stack text above, where StringBuilder writes
        // "null".
        String excMsgFull = ex.getClass().getName() + ": " + (ex.getMessage() != null ? ex.getMessage() : "");
        data.put("error_message", StringsKt.take(excMsgFull, 500));
        data.put("reason", "uncaught_exception");
        data.put("stack", stackTrace);

        // Try to send via APP_STABILITY first; persist only if that did not succeed.
        TelemetryClient client = TelemetryClient.instance;
        // TelemetryClient.instance is null until the client has been created, so a crash before
        // that goes straight to persistence.
        if (client != null) {
            try {
                // A blocking send is used because the process may end as soon as the
                // uncaught-exception handler returns. Only a true result skips persistence.
                if (client.sendBlocking(Stability.STABILITY, "native_crash", data)) {
                    return;
                }
            } catch (Exception e) {
                Log.w("CrashReporter", "Failed to send crash report", e);
            }
        }
        // Reached on a false result, an exception or a missing client. If appContext is also null,
        // the report is lost.
        savePendingCrash(data);
    }

    /**
     * A handler found in the context takes the exception. Without one, or when the handler throws,
     * the exception goes to the library's uncaught-exception path.
     */
    public static final void handleCoroutineException(CoroutineContext coroutineContext, Throwable exception) {
        try {
            CoroutineExceptionHandler handler = (CoroutineExceptionHandler) coroutineContext
                    .get(CoroutineExceptionHandler.Key);
            if (handler != null) {
                handler.handleException(coroutineContext, exception);
                return;
            }
        } catch (Throwable t) {
            // If the handler itself threw, report that one with the original suppressed.
            if (exception != t) {
                RuntimeException runtimeException = new RuntimeException(
                        "Exception while trying to handle coroutine exception", t);
                addSuppressedException(runtimeException, exception);
                exception = runtimeException;
            }
        }
        CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(coroutineContext, exception);
    }

    /**
     * Null gives false, because equalsNullSafe only equates null with null.
     */
    public static final boolean isRetryableAuthError(String value) {
        return equalsNullSafe(value, "AUTH_RETRYABLE") || equalsNullSafe(value, "client_integrity_retryable");
    }

    public static final boolean canUseCallExperience(MediaMode mediaMode, CallExperience callExperience,
                                                     CallSettings callSettings) {
        // Chosen by ordinal: the first constant is usable only when no call settings exist, the
        // second only for audio with settings. Any later constant throws, so a new enum entry
        // needs a branch here.
        int ordinal = callExperience.ordinal();
        if (ordinal == 0) {
            return callSettings == null;
        }
        if (ordinal == 1) {
            return mediaMode == MediaMode.AUDIO && callSettings != null;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    public static String getFilesDirPath(Context context) {
        // The first successful lookup is cached. If getFilesDir throws, "/sdcard/" is cached and
        // used for every later path.
        if (TextUtils.isEmpty(filesDirPath)) {
            try {
                filesDirPath = context.getFilesDir().getAbsolutePath();
            } catch (Exception e) {
                filesDirPath = "/sdcard/";
                e.printStackTrace();
            }
        }
        return filesDirPath;
    }

    public static void ensureCustomFileDir(Context context) {
        new File(getFilesDirPath(context) + "/apmlite/CustomFile/" + com.ralnevan.lite.f_2.f());
    }

    /**
     * TraceInfo目录 和 日志目录
     */
    public static File getCrashLogJavaDir(Context context) {
        // Unlike getCrashCommonLogDir, this path is built fresh on each call and is not cached.
        return new File(getFilesDirPath(context), "apmlite/CrashLogJava");
    }

    public static File getCrashCommonLogDir(Context context) {
        // Computed once. Later calls ignore the context argument and any change in f_2.f().
        if (crashLogDir == null) {
            crashLogDir = new File(getFilesDirPath(context) + "/apmlite/CrashCommonLog/" + com.ralnevan.lite.f_2.f());
        }
        return crashLogDir;
    }

    /**
     * 自定义文件目录
     */
    public static File getCustomFile(Context context, String process) {
        return new File(getFilesDirPath(context) + "/apmlite/CustomFile/" + process);
    }

    public static File getTrackInfoFile() {
        if (trackInfoFile == null) {
            // The day index counts whole UTC days since the epoch: for example 90,000,000 ms is
            // day 1, because 86,400,000 ms make a day.
            long currentTime = System.currentTimeMillis();
            long dayMs = 24 * 60 * 60 * 1000;
            long dayIndex = (currentTime - (currentTime % dayMs)) / dayMs;
            trackInfoFile = new File(getFilesDirPath(com.ralnevan.lite.f_2.a),
                    "apmlite/TrackInfo/" + dayIndex + "/" + com.ralnevan.lite.f_2.f());
        }
        return trackInfoFile;
    }

    public static File getCommonLogDir(Context context, String process) {
        // Built fresh for the given process name on every call, unlike the cached
        // getCrashCommonLogDir.
        return new File(getFilesDirPath(context) + "/apmlite/CrashCommonLog/" + process);
    }

    public static JSONArray getLogcatArray(String process) {
        // Line count and log priority come from the configuration, so the dump's size and level
        // follow ConfigManager.
        ConfigManager config = com.ralnevan.lite.f_2.e;
        int lines = config.getLogcatDumpCount();
        int priority = config.getLogcatLevel();
        try {
            // An existing non-empty logcat.txt is reused, so this may return lines from an earlier
            // dump rather than the current log.
            File logcat = dumpLogcatFile(lines, priority, process);
            return readFileLines(logcat.getAbsolutePath());
        } catch (Throwable e) {
            com.ralnevan.lite.AppSupport.Companion.ensureInstance();
        }
        // Returns null whenever the dump or the read throws, and also when readFileLines gives
        // null.
        return null;
    }

    public static File dumpLogcatFile(int lines, int priority, String process) {
        File logcat = new File(getCommonLogDir(com.ralnevan.lite.f_2.a, process), "logcat.txt");
        //如果日志存在,重用日志
        if (!logcat.exists() || logcat.length() <= 0) {
            // The directory is created and the empty file made first. A failed createNewFile is
            // ignored, and the native dump is still attempted on the path.
            logcat.getParentFile().mkdirs();
            try {
                logcat.createNewFile();
            } catch (IOException e) {
            }
            NativeImpl.dumpLogcat(logcat.getAbsolutePath(), String.valueOf(lines), String.valueOf(priority));
        }
        return logcat;
    }

    public static JSONArray readFileLines(String filePath) {
        // An empty or null path returns null without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        BufferedReader bufferedReader = null;
        try {
            JSONArray array = new JSONArray();
            bufferedReader = new BufferedReader(new FileReader(filePath));
            // 限制读的大小
            File file = new File(filePath);
            // The limit is 500 KiB. For a longer file, the reader skips the excess so only the
            // tail is read, and the first line may then start mid-line.
            long limitLength = 500 * 1024;
            if (file.length() > limitLength) {
                bufferedReader.skip(file.length() - limitLength);
            }
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                array.put(line);
            }
            // One array element per line, with line terminators removed. An empty file gives an
            // empty array, not null.
            return array;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(bufferedReader);
        }
    }

    /**
     * An empty list becomes the shared empty list and a one-element list a singleton. A larger
     * list is returned as the same object, not copied.
     */
    public static final List optimizeReadOnlyList(List list) {
        int size = list.size();
        if (size == 0) {
            return CollectionsKt.emptyList();
        }
        if (size == 1) {
            return singletonListOf(list.get(0));
        }
        return list;
    }

    /**
     * Close errors of every kind, Errors included, are swallowed, and null is allowed, so this can
     * sit in finally blocks without masking an earlier exception.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final Throwable ignore) {
        }
    }

    public static long[] toLongArray(Serializable primitiveArray) {
        // Check if the passed array is an int array.
        if (primitiveArray instanceof int[]) {
            int[] intArray = (int[]) primitiveArray;

            // Create long array with the same size as the int one.
            long[] longArray = new long[intArray.length];

            // Copy all elements from the int to the long array.
            for (int i = 0; i < intArray.length; i++) {
                longArray[i] = intArray[i];
            }

            // Return the new long array.
            return longArray;
        } else if (primitiveArray instanceof long[]) {
            // Return the array if it is already a long array.
            return (long[]) primitiveArray;
        }
        // Any other type, including null, gives null.
        return null;
    }

    public static void trimStackTrace(String stackTraceElement, RuntimeException exception) {
        StackTraceElement[] elements = exception.getStackTrace();
        // The last frame whose class matches is kept, and it and every frame above it are removed.
        // If nothing matches, index stays -1 and the full trace is kept.
        int index = -1;
        for (int i = 0, length = elements.length; i < length; i++) {
            if (stackTraceElement.equals(elements[i].getClassName())) {
                index = i;
            }
        }
        // Example: frames [CrashUtils, CrashUtils, Caller, ...] give index 1, so the trace now
        // starts at Caller.
        exception.setStackTrace(Arrays.copyOfRange(elements, index + 1, elements.length));
    }

    public static String buildErrorPayload(String errorCode, String errorMessage, JSONObject errorPayload) {
        try {
            // Null code or message throws NullPointerException, which the catch rethrows
            // unchanged.
            checkParameterNotNull(errorCode, "code");
            checkParameterNotNull(errorMessage, "message");

            JSONObject error = new JSONObject();
            error.put("code", errorCode);
            error.put("message", errorMessage);

            if (errorPayload != null) {
                error.put("details", errorPayload);
            }

            // The error object holds code, message and optional details. It is handed to
            // HashUtil.toJsonString together with the "ok" flag set to false.
            return app.util.HashUtil.toJsonString("ok", false, "error", error, "toString(...)");
        } catch (Throwable t) {
            // rethrowUnchecked lets checked JSONException leave the method without a throws
            // clause.
            throw rethrowUnchecked(t);
        }
    }

    public static String buildErrorResponse(app.bridge.ErrorCode code, String message, JSONObject details) {
        return buildErrorPayload(code.code, message, details);
    }

    /** The name the bridge tasks use for buildErrorResponse. */
    public static String buildErrorJson(app.bridge.ErrorCode code, String message, JSONObject details) {
        return buildErrorResponse(code, message, details);
    }

    public static void logWarning(Throwable th) {
        // Each of the npth log helpers writes only while isDebugMode() is true, so release builds
        // stay silent unless that flag is set.
        if (com.ralnevan.lite.f_2.e.isDebugMode()) {
            Log.w("npth", "NPTH Catch Error", th);
        }
    }

    public static File getAnrTraceFile() {
        File file = new File(getCrashCommonLogDir(com.ralnevan.lite.f_2.a), "anr_trace.txt");
        // An anr_trace.txt already present is returned as is and never refreshed.
        if (file.exists()) {
            return file;
        } else if (m1.SettingsReader.getInt("custom_event_settings", "npth_simple_setting", "anr_with_traces_txt") == 1) {
            File traceFile = new File("/data/anr/traces.txt");
            // traces.txt文件不存在，则返回这个不存在的文件
            if (!traceFile.exists()) {
                return file;
            }

            // The cap counts characters of line content, not bytes, and is checked after each
            // line, so the copy can go one line past 1 MiB.
            final int MAX_SIZE = 1024 * 1024;
            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                file.getParentFile().mkdirs();
                reader = new BufferedReader(new FileReader(traceFile));
                writer = new BufferedWriter(new FileWriter(file));
                int total = 0;
                do {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    writer.write(line);
                    writer.write('\n');
                    total += line.length();
                } while (total < MAX_SIZE);
            } catch (IOException e) {
                // Fail to read ANR log
            } finally {
                closeQuietly(reader);
                closeQuietly(writer);
            }
        }
        return file;
    }

    public static boolean removeInvalidFile(File f) {
        // Directories are walked and their files deleted, but the directories themselves are kept.
        if (f.isDirectory()) {
            File[] chid = f.listFiles();
            // listFiles returns null when the directory cannot be listed, and that makes the whole
            // result false.
            if (chid == null) {
                return false;
            }
            boolean success = true;
            for (File aChid : chid) {
                // The recursive call is placed first so a false result from one child does not
                // skip deleting the rest.
                success = removeInvalidFile(aChid) && success;
            }
            return success;
        } else {
            // The delete result is ignored, so a plain file always reports true.
            f.delete();
            return true;
        }
    }

    public static File getTombstoneFile(File interceptDir) {
        return new File(interceptDir, "tombstone.txt");
    }

    /**
     * dump Logcat日志、Maps信息、Fds信息、MemInfo信息、Threads信息的记录
     */
    public static void dumpNativeState() {
        try {
            ConfigManager config = com.ralnevan.lite.f_2.e;
            // The logcat dump always runs. The four other dumps run only when f_2.l is true.
            dumpLogcatFile(config.getLogcatDumpCount(), config.getLogcatLevel(), com.ralnevan.lite.f_2.f());

            if (com.ralnevan.lite.f_2.l) {
                File mapsFile = new File(getCrashCommonLogDir(com.ralnevan.lite.f_2.a), "maps.txt");
                // Each file is dumped only when it does not yet exist, so the first dump into a
                // log directory is the one kept.
                if (!mapsFile.exists()) {
                    mapsFile.getParentFile().mkdirs();
                    try {
                        mapsFile.createNewFile();
                    } catch (IOException e) {
                    }
                    NativeImpl.dumpMaps(mapsFile.getAbsolutePath());
                }

                final File fdsFile = new File(CrashUtils.getCrashCommonLogDir(com.ralnevan.lite.f_2.a), "fds.txt");
                if (!fdsFile.exists()) {
                    fdsFile.getParentFile().mkdirs();
                    try {
                        fdsFile.createNewFile();
                    } catch (IOException e) {
                    }
                    NativeImpl.dumpFds(fdsFile.getAbsolutePath());
                }

                final File meminfoFile = new File(CrashUtils.getCrashCommonLogDir(com.ralnevan.lite.f_2.a), "meminfo.txt");
                if (!meminfoFile.exists()) {
                    meminfoFile.getParentFile().mkdirs();
                    try {
                        meminfoFile.createNewFile();
                    } catch (IOException e) {
                    }
                    NativeImpl.dumpMemInfo(meminfoFile.getAbsolutePath());
                }

                File statusFile = new File(CrashUtils.getCrashCommonLogDir(com.ralnevan.lite.f_2.a), "threads.txt");
                if (!statusFile.exists()) {
                    statusFile.getParentFile().mkdirs();
                    try {
                        statusFile.createNewFile();
                    } catch (IOException e) {
                    }
                    NativeImpl.dumpThreads(statusFile.getAbsolutePath());
                }
            }
        } catch (final Throwable ignore) {
        }
    }

    public static final Instant parseInstant(String value) {
        // The text must include a UTC offset or Z, in ISO-8601 form. A local date-time without one
        // throws DateTimeParseException.
        return OffsetDateTime.parse(value).toInstant();
    }

    public static void setFontTopPadding(TextView textView, /*@Px*/
                                         int padding) {
        // The padding is measured from the view's top to the first baseline, so a negative value
        // is rejected.
        if (padding < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TextViewCompat.setFirstBaselineToTopHeight(textView, padding);
        } else {
            Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
            // FontMetrics values above the baseline are negative. Example: top -20 and a requested
            // 24 px give a top padding of 24 + (-20) = 4.
            int dimension = textView.getIncludeFontPadding() ? fontMetrics.top : fontMetrics.ascent;
            // When the request is not larger than the font's own height above the baseline, the
            // padding is left unchanged rather than set negative.
            if (padding > Math.abs(dimension)) {
                textView.setPadding(textView.getPaddingLeft(), padding + dimension,
                        textView.getPaddingRight(), textView.getPaddingBottom());
            }
        }
    }

    public static void setFontBottomPadding(TextView textView, /*@Px*/
                                            int padding) {
        if (padding < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
        // Below the baseline the metrics are positive: descent 5 and a requested 12 px give a
        // bottom padding of 7.
        int bottom = textView.getIncludeFontPadding() ? fontMetrics.bottom : fontMetrics.descent;
        if (padding > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                    textView.getPaddingRight(), padding - bottom);
        }
    }

    public static void setFontLineSpacing(TextView textView, int lineSpacing) {
        if (lineSpacing < 0) {
            throw new IllegalArgumentException();
        }
        // With a null argument, getFontMetricsInt returns the font's recommended line spacing in
        // pixels.
        int fontMetricsInt = textView.getPaint().getFontMetricsInt(null);
        if (lineSpacing != fontMetricsInt) {
            // Only the difference is added as extra spacing: a target of 24 against a font spacing
            // of 20 adds 4 with multiplier 1.
            textView.setLineSpacing(lineSpacing - fontMetricsInt, 1f);
        }
    }

    public static PrecomputedTextCompat.Params getTextMetricsParams(TextView textView) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.P) {
            return new PrecomputedTextCompat.Params(textView.getTextMetricsParams());
        }
        // Before API 28 the parameters are rebuilt from a copy of the view's paint, so later
        // changes to the view's paint do not leak into them.
        final TextPaint paint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic dir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields are forced left-to-right, whatever the layout direction.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            dir = TextDirectionHeuristics.LTR;
        } else if (sdkInt >= Build.VERSION_CODES.P && (textView.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
            byte digitsDirectionality = Character.getDirectionality(
                    android.icu.text.DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            if (digitsDirectionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || digitsDirectionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                dir = TextDirectionHeuristics.RTL;
            } else {
                dir = TextDirectionHeuristics.LTR;
            }
        } else {
            boolean rtl = textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            switch (textView.getTextDirection()) {
                case View.TEXT_DIRECTION_ANY_RTL:
                    dir = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case View.TEXT_DIRECTION_LTR:
                    dir = TextDirectionHeuristics.LTR;
                    break;
                case View.TEXT_DIRECTION_RTL:
                    dir = TextDirectionHeuristics.RTL;
                    break;
                case View.TEXT_DIRECTION_LOCALE:
                    dir = TextDirectionHeuristics.LOCALE;
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                    dir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    break;
                case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                    dir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    // An unlisted text direction falls back to first-strong, starting
                    // right-to-left when the view's layout is RTL and keeping the LTR default
                    // otherwise.
                    if (rtl) {
                        dir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new PrecomputedTextCompat.Params.Builder(paint).setTextDirection(dir).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    /**
     * Matches a single context element: it returns itself for its own key and null for any other
     * key.
     */
    public static CoroutineContext.Element getMatchingElement(CoroutineContext.Element _this, CoroutineContext.Key key) {
        checkParameterNotNull(key, "key");
        if (!equalsNullSafe(_this.getKey(), key)) {
            _this = null;
        }
        return _this;
    }

    public static int lastIndex(List _this) {
        checkParameterNotNull(_this, "<this>");
        // An empty list gives -1.
        return _this.size() - 1;
    }

    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    public static List listOfArgs(Object... args) {
        checkParameterNotNull(args, "elements");
        // A non-empty result is a list backed by args, so later writes to the array show through
        // it.
        return args.length > 0 ? ArraysKt.asList(args) : CollectionsKt.emptyList();
    }

    public static CoroutineContext minusKeyElement(CoroutineContext.Element _this, CoroutineContext.Key key) {
        checkParameterNotNull(key, "key");
        // Removing an element's own key leaves the empty context. Any other key leaves the element
        // unchanged.
        return equalsNullSafe(_this.getKey(), key) ? EmptyCoroutineContext.INSTANCE : _this;
    }

    public static CoroutineContext plusContext(CoroutineContext.Element _this, CoroutineContext context) {
        return _this.plus(context);
    }

    public static final Object delay(long timeMillis, Continuation continuation) {
        // The inlined suspendCancellableCoroutine of kotlinx.coroutines' delay reached its internal
        // state words; the library function does the same: a zero or negative delay returns Unit at
        // once, Long.MAX_VALUE schedules no resume, otherwise COROUTINE_SUSPENDED is returned.
        return kotlinx.coroutines.DelayKt.delay(timeMillis, continuation);
    }

    public static boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        boolean compressed;
        try {
            // JPEG at quality 75 is used. compress returns false when the bitmap cannot be
            // encoded, and that value is passed back.
            compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        } catch (Throwable th) {
            // The stream is closed before the throwable leaves. An Exception then becomes false,
            // while an Error passes out of the catch, which only takes Exception.
            try {
                closeFinally(stream, th);
                throw th;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            // A failure while closing after a successful compress still gives false, since the
            // file may be incomplete.
            closeFinally(stream, null);
            return compressed;
        } catch (Exception e) {
            return false;
        }
    }

    public static Bitmap scaleToMaxWidth(Bitmap src) {
        // Empty or invalid dimensions are returned untouched instead of dividing by zero.
        if (src.getWidth() <= 0 || src.getHeight() <= 0) {
            return src;
        }
        final int MAX_W = 480;
        if (src.getWidth() <= MAX_W) {
            return src;
        }
        // Example: 1080×1920 scales by 480/1080 to 480×853, with the height truncated.
        float ratio = (float) MAX_W / (float) src.getWidth();
        int targetH = (int) ((float) src.getHeight() * ratio);
        // The height is kept at least 1, because a very wide image such as 4000×5 would otherwise
        // scale to height 0, which createScaledBitmap rejects.
        int sh = targetH < 1 ? 1 : targetH;
        return Bitmap.createScaledBitmap(src, MAX_W, sh, true);
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            NullPointerException npe = new NullPointerException();
            // CrashUtils frames are stripped so the trace starts at the code that passed the null.
            // The other check helpers below do the same.
            trimStackTrace(CrashUtils.class.getName(), npe);
            throw npe;
        }
    }

    public static void checkParameterNotNull(Object value, String paramName) {
        if (value == null) {
            NullPointerException ex = new NullPointerException(nullParameterMessage(paramName));
            trimStackTrace(CrashUtils.class.getName(), ex);
            throw ex;
        }
    }

    /**
     * Self-suppression is skipped, because Throwable.addSuppressed throws when given its own
     * receiver.
     */
    public static void addSuppressedException(Throwable _this, Throwable exception) {
        try {
            checkParameterNotNull(_this, "<this>");
            checkParameterNotNull(exception, "exception");
            if (_this != exception) {
                Integer sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
                    if (addSuppressed != null) {
                        addSuppressed.invoke(_this, exception);
                    }
                } else {
                    _this.addSuppressed(exception);
                }
            }
        } catch (Throwable th) {
            // A failure here, the null checks above included, is rethrown as is without being
            // wrapped.
            throw rethrowUnchecked(th);
        }
    }

    public static boolean startsWithBytes(byte[] data, byte[] header) {
        // A null header never matches. An empty header matches any data, since the loop does not
        // run.
        if (header == null) {
            return false;
        }
        if (data.length < header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    public static String readTrackInfo(long timestamp, String fileName) {
        try {
            String dirPath = getFilesDirPath(com.ralnevan.lite.f_2.a);
            // Uses the same day-index path as getTrackInfoFile, but for the given timestamp and
            // file name.
            File file = new File(dirPath, "apmlite/TrackInfo/" + (timestamp - timestamp % (24 * 60 * 60 * 1000))
                    / (24 * 60 * 60 * 1000) + "/" + fileName);
            return kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8);
        } catch (Throwable t) {
            // On any failure the exception's message, possibly null, is returned in place of the
            // file's text, so callers cannot tell content from an error.
            return t.getMessage();
        }
    }

    public static void requireNonNullWithMessage(Object obj, String message) {
        if (obj == null) {
            NullPointerException npe = new NullPointerException(message);
            trimStackTrace(CrashUtils.class.getName(), npe);
            throw npe;
        }
    }

    public static Set toSetOf(Object... elements) {
        // No elements give the empty set and one gives a singleton. More go into a LinkedHashSet,
        // which keeps first-seen order and merges duplicates.
        Set result = SetsKt.emptySet();
        if (elements.length > 0) {
            int length = elements.length;
            if (length != 0) {
                if (length != 1) {
                    // mapCapacity sizes the set so that it does not resize while being filled.
                    LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(elements.length));
                    for (Object element : elements) {
                        set.add(element);
                    }
                    result = set;
                } else {
                    result = Collections.singleton(elements[0]);
                }
            }
        }
        return result;
    }

    public static void logError(Throwable th) {
        if (com.ralnevan.lite.f_2.e.isDebugMode()) {
            Log.e("npth", "NPTH Catch Error", th);
        }
    }

    public static void checkNotNullWithMessage(Object obj, String message) {
        if (obj == null) {
            // The message is the given text followed by " must not be null", and the exception is
            // IllegalStateException rather than NullPointerException.
            IllegalStateException ime = new IllegalStateException(message.concat(" must not be null"));
            trimStackTrace(CrashUtils.class.getName(), ime);
            throw ime;
        }
    }

    public static void logInfo(String message) {
        if (com.ralnevan.lite.f_2.e.isDebugMode()) {
            Log.i("npth", String.valueOf(message));
        }
    }

    public static void logMessage(String first, String second) {
        if (com.ralnevan.lite.f_2.e.isDebugMode()) {
            Log.i("npth", first + " " + second);
        }
    }

    public static LinkedHashMap buildCommonParams() {
        // linkedMapOf keeps these seven entries first, in this order, ahead of the optional keys
        // added below.
        Pair[] pairs = new Pair[] {
                new Pair("feature", "android_app_runtime"),
                new Pair("app_version", "0.6.1"),
                new Pair("os_version", Build.VERSION.RELEASE),
                new Pair("device_model", Build.MODEL),
                new Pair("manufacturer", Build.MANUFACTURER),
                new Pair("brand", Build.BRAND),
                new Pair("sdk_int", Build.VERSION.SDK_INT)
        };
        LinkedHashMap map = MapsKt.linkedMapOf(pairs);

        // Tells whether MainActivity was keeping the WebView running at crash time.
        map.put("action", MainActivity.keepWebViewRunning ? "call_active" : "idle");

        // URL path only, without query parameters
        try {
            String currentUrl = MainActivity.currentUrl;
            if (currentUrl != null && !StringsKt.isBlank(currentUrl)) {
                // Only the path is kept, at most 200 characters, so the query string and fragment
                // never reach the report.
                String path = Uri.parse(currentUrl).getPath();
                if (path != null) {
                    map.put("last_url", StringsKt.take(path, 200));
                }
            }
        } catch (Exception e) {
        }
        // Memory usage at crash time
        try {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            long max = rt.maxMemory();
            long nativeAlloc = Debug.getNativeHeapAllocatedSize();
            // Example: 100 MiB used of a 256 MiB heap, with 40 MiB of native heap, gives
            // "100/256+native40". Division truncates to whole MiB.
            map.put("memory_mb", (used / (1024 * 1024)) + "/" + (max / (1024 * 1024)) +
                    "+native" + (nativeAlloc / (1024 * 1024)));
        } catch (Exception e) {
        }
        // Available system memory
        try {
            if (appContext != null) {
                Object amSvc = appContext.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager am = amSvc instanceof ActivityManager ? (ActivityManager) amSvc : null;
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                if (am != null) am.getMemoryInfo(mi);
                // The disk_free_mb key carries ActivityManager's available system memory. Example:
                // 812 MiB with lowMemory set gives "812MB_avail_LOW". A missing ActivityManager
                // leaves the zeroed MemoryInfo, giving "0MB_avail".
                map.put("disk_free_mb", (mi.availMem / (1024 * 1024)) + "MB_avail" +
                        (mi.lowMemory ? "_LOW" : ""));
            }
        } catch (Exception e) {
        }

        return map;
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        if (value == null) {
            NullPointerException ex = new NullPointerException(expression.concat(" must not be null"));
            trimStackTrace(CrashUtils.class.getName(), ex);
            throw ex;
        }
    }

    /** The name several callers use for checkExpressionValueIsNotNull. */
    public static void checkNotNullValue(Object value, String expression) {
        checkExpressionValueIsNotNull(value, expression);
    }

    public static final void throwOnFailure(Object obj) {
        try {
            // A Result holds either a plain value or a Failure. Only a Failure throws; any other
            // value returns normally.
            if (obj instanceof Result.Failure) {
                throw ((Result.Failure) obj).exception;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    public static final Result.Failure toFailure(Throwable th) {
        checkParameterNotNull(th, "exception");
        return new Result.Failure(th);
    }

    public static void throwUninitialized(String name) {
        String withDefault = app.util.HashUtil.formatMessage("lateinit property ", name, " has not been initialized");
        kotlin.UninitializedPropertyAccessException cVar = new kotlin.UninitializedPropertyAccessException(withDefault);
        trimStackTrace(CrashUtils.class.getName(), cVar);
        throw cVar;
    }

    /** The name several callers use for throwUninitialized. */
    public static void throwUninitializedProperty(String name) {
        throwUninitialized(name);
    }

    public static String nullParameterMessage(String name) {
        // The first loop skips the frames above CrashUtils, such as Thread.getStackTrace itself.
        // The second skips every CrashUtils frame, so the next frame is the caller that passed the
        // null.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String thisName = CrashUtils.class.getName();

        int i = 0;
        while (!stackTrace[i].getClassName().equals(thisName)) {
            i++;
        }

        while (stackTrace[i].getClassName().equals(thisName)) {
            i++;
        }

        StackTraceElement caller = stackTrace[i];
        // The fixed prefix and the caller's class and method names go to b_2.i, and the parameter
        // name is appended to the builder it returns.
        return androidx.activity.b_2.i("Parameter specified as non-null is null: method ", caller.getClassName(), ".",
                caller.getMethodName(), ", parameter ").append(name).toString();
    }

    /**
     * Gives the last value actually reached when stepping from start towards end. Example: start
     * 0, end 10, step 3 gives endMod 1 and startMod 0, so the end becomes 9.
     */
    public static final int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                // Java's % keeps the dividend's sign, so negative remainders are moved into
                // 0..step-1 before the two are compared.
                endMod = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                startMod = startMod < 0 ? startMod + step : startMod;
                int difference = (endMod - startMod) % step;
                end -= difference < 0 ? difference + step : difference;
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // Example: start 10, end 0, step -3 gives startMod 1 and endMod 0, so the end becomes
            // 1 (10, 7, 4, 1).
            if (start > end) {
                int negativeStep = -step;
                int startMod = start % negativeStep;
                startMod = startMod < 0 ? startMod + negativeStep : startMod;
                int endMod = end % negativeStep;
                endMod = endMod < 0 ? endMod + negativeStep : endMod;
                int difference = (startMod - endMod) % negativeStep;
                end += difference < 0 ? difference + negativeStep : difference;
            }
        }
        return end;
    }

    public static final void checkToIndex(int toIndex, int size) {
        // toIndex is exclusive, so a value equal to size is allowed.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static final Object recoverValue(Object _this) {
        if (_this instanceof kotlinx.coroutines.CompletedExceptionally) {
            // A coroutine that completed exceptionally becomes a Result failure holding its cause.
            // Any other state is taken to be the value itself.
            return toFailure(((kotlinx.coroutines.CompletedExceptionally) _this).cause);
        }
        return _this;
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        // Two nulls are equal, and a non-null value decides through its own equals.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static final HttpUrl matchApkUrl(String apiBaseUrl, String manifestApkUrl) {
        checkParameterNotNull(apiBaseUrl, "apiBaseUrl");
        checkParameterNotNull(manifestApkUrl, "manifestApkUrl");

        // The only acceptable APK location is built from the API base URL. When
        // SafeHttp.allowedUrl rejects the base, nothing can match.
        URL url = SafeHttp.allowedUrl(apiBaseUrl, "/downloads/app-release.apk");
        String defaultApkUrl = url != null ? url.toString() : null;

        if (defaultApkUrl == null) {
            return null;
        }

        HttpUrl defaultUrl = HttpUrl.parse(defaultApkUrl);
        if (defaultUrl == null) {
            return null;
        }

        // Whitespace around the manifest URL is trimmed before parsing. An unparsable value gives
        // null.
        HttpUrl manifestUrl = HttpUrl.parse(StringsKt.trim(manifestApkUrl).toString());
        if (manifestUrl == null) {
            return null;
        }

        // Any user name or password in the URL rules it out, even if everything else matches.
        if (manifestUrl.encodedUsername().length() > 0 || manifestUrl.encodedPassword().length() > 0) {
            return null;
        }

        String pathSegments = manifestUrl.encodedQuery();
        // Any query string or fragment, even an empty one, rules the URL out.
        if (pathSegments != null || manifestUrl.encodedFragment() != null) {
            return null;
        }

        if (equalsNullSafe(manifestUrl.scheme(), defaultUrl.scheme())
            && equalsNullSafe(manifestUrl.host(), defaultUrl.host())
            && manifestUrl.port() == defaultUrl.port()
            && equalsNullSafe(manifestUrl.encodedPath(), defaultUrl.encodedPath())) {
            return manifestUrl;
        }

        return null;
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        // Wrapping happens only up to API 27. On newer versions, or for a null callback, the
        // callback is returned as is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            if (callback != null) {
                // TextViewCompat's wrapper class is private; it skips a callback it already wrapped.
                return TextViewCompat.wrapCustomSelectionActionModeCallback(textView, callback);
            }
        }
        return callback;
    }

    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // Without a pending cause, a close failure propagates as is. With a cause, it is
                // attached to that cause as suppressed and not thrown, so the original failure
                // stays the one reported.
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        addSuppressedException(cause, closeException);
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public static int roundToInt(float value) {
        if (!Float.isNaN(value)) {
            // Math.round rounds halves up and saturates outside the int range, so for example
            // 1e20f gives Integer.MAX_VALUE.
            return Math.round(value);
        } else {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
    }

    public static final String readAllText(BufferedReader _this) {
        try {
            StringWriter buffer = new StringWriter();
            char[] chars = new char[8192];
            // Reads 8,192-character chunks until read returns -1. The reader is not closed here,
            // so the caller still owns it.
            for (int readCharArray = _this.read(chars);
                 readCharArray >= 0;
                 readCharArray = _this.read(chars)) {
                buffer.write(chars, 0, readCharArray);
            }
            return buffer.toString();
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /** The name the asset-loading callers use for readAllText. */
    public static String readText(BufferedReader reader) {
        return readAllText(reader);
    }

    public static void applyTlsSocketFactory(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            // Wrap the default TLS socket factory
            try {
                // Passing null key and trust managers makes the TLS context use the platform
                // defaults. Its socket factory is then wrapped in h1.TlsSocketFactory.
                SSLContext sslCtx = SSLContext.getInstance("TLS");
                sslCtx.init(null, null, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        new h1.TlsSocketFactory(sslCtx.getSocketFactory()));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Subclasses supply these event-source callbacks; none of the static code in this class calls
     * them.
     */
    public abstract void onClosed(EventSource eventSource);

    public abstract void onEvent(EventSource eventSource, String id, String type, String data);

    public abstract void onError(Throwable error);

    public abstract void onOpen(EventSource eventSource, Response response);

    public abstract void onItem(Object item);

    public abstract void onFailure(EventSource eventSource, Response response);
}
