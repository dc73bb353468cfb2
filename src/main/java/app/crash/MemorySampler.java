/*
 * Records memory snapshots and hands the latest one back once. sampleMemory reads Java heap,
 * native heap and system memory, updates the peaks and the sample count kept in static fields for
 * the life of the process, and writes the result as JSON into the memory_sampler preferences,
 * replacing the previous snapshot. It does nothing until appContext is set. loadSnapshot reads
 * that JSON back as a key-value map and deletes it, so each stored snapshot is returned at most
 * once.
 */
package app.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.emoji2.text.o_2;

import app.crash3.CrashUtils;

import com.solmerel.isle.MainActivity;

import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemorySampler implements TelemetryPolicy {
    public static Context appContext;
    public static long peakJavaMb;
    public static long peakNativeMb;
    public static int samplesCount;
    public static boolean sampling;
    public static Handler handler;
    public static HandlerThread thread;
    public static final o_2 executor = new o_2(6);
    public static final MemorySampler INSTANCE = new MemorySampler();

    // Stores a snapshot of current memory usage in shared preferences
    public static final void sampleMemory() throws JSONException {
        Context context = appContext;
        if (context == null) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        // Dividing by 1048576 (1024 * 1024) turns bytes into whole mebibytes and truncates, so
        // 3,500,000 bytes becomes 3.
        long usedJavaMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
        long maxJavaMb = runtime.maxMemory() / 1048576;
        long nativeMb = Debug.getNativeHeapAllocatedSize() / 1048576;
        if (nativeMb > peakNativeMb) {
            peakNativeMb = nativeMb;
        }
        if (usedJavaMb > peakJavaMb) {
            peakJavaMb = usedJavaMb;
        }
        samplesCount++;
        // availMb stays -1 and lowMemory stays false when the ActivityManager service is missing
        // or the query throws, so -1 in system_avail_mb means unknown.
        long availMb = -1L;
        boolean lowMemory;
        try {
            Object systemService = context.getSystemService("activity");
            ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                availMb = memoryInfo.availMem / 1048576;
                lowMemory = memoryInfo.lowMemory;
            } else {
                lowMemory = false;
            }
        } catch (Exception ignored) {
            lowMemory = false;
        }
        JSONObject snapshot = new JSONObject();
        // last_state records MainActivity.keepWebViewRunning at sampling time, not at the time the
        // snapshot is later read.
        snapshot.put("last_state", MainActivity.keepWebViewRunning ? "call_active" : "idle");
        snapshot.put("java_heap_mb", usedJavaMb + "/" + maxJavaMb);
        snapshot.put("native_heap_mb", nativeMb);
        snapshot.put("peak_native_mb", peakNativeMb);
        snapshot.put("peak_java_heap_mb", peakJavaMb);
        snapshot.put("system_avail_mb", availMb);
        snapshot.put("system_low_memory", lowMemory);
        snapshot.put("samples_count", samplesCount);
        snapshot.put("sample_ts", System.currentTimeMillis());
        try {
            String url = MainActivity.currentUrl;
            // substringBefore falls back to the whole string when the delimiter is absent, so
            // "/room/5?x=1#top" becomes "/room/5" and "/room/5" stays unchanged. A null or blank
            // URL leaves last_url out.
            if (url != null && !StringsKt.isBlank(url)) {
                // Strip the query and the fragment from the URL
                String withoutQuery = StringsKt.substringBefore(url, "?", url);
                snapshot.put("last_url", StringsKt.trim((CharSequence) StringsKt.substringBefore(withoutQuery, "#", withoutQuery)).toString());
            }
        } catch (Exception ignored) {
        }
        // apply() writes asynchronously, and each call overwrites last_snapshot, so only the
        // newest sample survives.
        context.getSharedPreferences("memory_sampler", Context.MODE_PRIVATE).edit().putString("last_snapshot", snapshot.toString()).apply();
    }

    public static LinkedHashMap loadSnapshot(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("memory_sampler", Context.MODE_PRIVATE);
            String stored = sharedPreferences.getString("last_snapshot", null);
            if (stored == null) {
                return null;
            }
            // The value is removed before it is parsed, so even a value that fails to parse is
            // consumed, and the method then returns null.
            sharedPreferences.edit().remove("last_snapshot").apply();
            JSONObject json = new JSONObject(stored);
            LinkedHashMap result = new LinkedHashMap<>();
            Iterator<String> keys = json.keys();
            CrashUtils.checkExpressionValueIsNotNull(keys, "keys(...)");
            while (keys.hasNext()) {
                String key = keys.next();
                CrashUtils.checkNotNull(key);
                Object value = json.get(key);
                CrashUtils.checkExpressionValueIsNotNull(value, "get(...)");
                result.put(key, value);
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }
}
