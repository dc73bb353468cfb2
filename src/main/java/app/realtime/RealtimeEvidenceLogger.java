/*
 * Keeps a bounded, rotating log of realtime events as newline-delimited JSON under the app's files
 * directory, and can join those files into one export. log builds each JSON line on the calling
 * thread, then one background thread appends it, so lines land in call order. Before an append,
 * that thread rotates the files if the current one is full. exportTo waits briefly for the thread
 * to drain, then concatenates the files that exist. Errors are swallowed, showing only as a lost
 * line or a null export.
 */
package app.realtime;

import android.content.Context;

import app.crash3.CrashUtils;
import app.update.Analytics;
import app.webview2.NamedThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.HashUtil;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class RealtimeEvidenceLogger {
    public final int maxFiles = 8;
    /**
     * 256 KiB. The size is checked before each append, so a file can exceed this by at most one
     * line before the next write rotates.
     */
    public final long maxBytes = 256L * 1024L;
    /**
     * Longest string value kept per prop; longer strings are cut to their first 256 chars.
     */
    public final int maxValueLength = 256;

    public final File evidenceDir;

    public final ExecutorService executor;

    /**
     * When false, toJson drops any "stack" prop. Volatile, so a change made on another thread is
     * seen by the next call.
     */
    public volatile boolean includeStack;

    public RealtimeEvidenceLogger(Context context) {
        this.evidenceDir = new File(context.getFilesDir(), "realtime_evidence");
        // A single worker thread, so rotations and appends never overlap.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
        CrashUtils.checkExpressionValueIsNotNull(executorService, "newSingleThreadExecutor(...)");
        this.executor = executorService;
    }

    public final File fileForIndex(int i) {
        String str;
        // Index 0 is the plain name realtime.ndjson; other indexes get a suffix of dots built by
        // HashUtil.repeat.
        if (i == 0) {
            str = "";
        } else {
            str = HashUtil.repeat(".", i);
        }
        return new File(this.evidenceDir, HashUtil.concat("realtime.ndjson", str));
    }

    /** Waits briefly for the writer thread to drain its queued work. */
    public final void awaitFlush() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            // With one worker thread, the latch is released only after all earlier queued writes.
            // The wait is capped at 750 ms, after which export proceeds regardless.
            this.executor.execute(countDownLatch::countDown);
            countDownLatch.await(750L, TimeUnit.MILLISECONDS);
        } catch (Exception unused) {
        }
    }

    public final String toJson(String str, Map<String, ?> map) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("ts", Instant.now().toString());
        jSONObject.put("event", str);
        JSONObject jSONObject2 = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // "data" is always skipped, and only strings, numbers and booleans are copied; any
            // other value, including null, is dropped.
            if (!CrashUtils.equalsNullSafe(key, "data")) {
                if (!this.includeStack && CrashUtils.equalsNullSafe(key, "stack")) {
                } else if (value instanceof String) {
                    jSONObject2.put(key, StringsKt.take((String) value, this.maxValueLength));
                } else if (value instanceof Number) {
                    jSONObject2.put(key, value);
                } else if (value instanceof Boolean) {
                    jSONObject2.put(key, ((Boolean) value).booleanValue());
                }
            }
        }
        jSONObject.put("props", jSONObject2);
        String string = jSONObject.toString();
        CrashUtils.checkExpressionValueIsNotNull(string, "toString(...)");
        return string;
    }

    /**
     * Queues one NDJSON line (toJson of event and props) for realtime.ndjson. When that file has
     * reached maxBytes, the files are rotated first: index i becomes i + 1 and the last index is
     * dropped, so at most maxFiles files are kept. Write errors are swallowed.
     */
    public final void log(String event, Map<String, ?> props) {
        final String line;
        try {
            // The JSON is built before queuing, so its timestamp and prop values are taken on the
            // caller's thread.
            line = toJson(event, props);
        } catch (JSONException e) {
            return;
        }
        try {
            this.executor.execute(() -> {
                try {
                    if (!this.evidenceDir.exists()) {
                        this.evidenceDir.mkdirs();
                    }
                    // With 8 files: index 7 is deleted, then 6 down to 0 each move up one. Working
                    // downward means each target name is already free, and index 0 is recreated by
                    // the append.
                    if (fileForIndex(0).length() >= this.maxBytes) {
                        fileForIndex(this.maxFiles - 1).delete();
                        for (int i = this.maxFiles - 2; i >= 0; i--) {
                            File from = fileForIndex(i);
                            if (from.exists()) {
                                from.renameTo(fileForIndex(i + 1));
                            }
                        }
                    }
                    appendLine(fileForIndex(0), line);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
            // The executor rejects work after shutdown.
        }
    }

    /** Writes all evidence files into {@code file}; returns null when there are none or on failure. */
    public final File exportTo(File file) {
        try {
            File dir = this.evidenceDir;
            if (!dir.exists()) {
                dir.mkdirs();
            }
            awaitFlush();
            // That comparator's order sets the order of content in the export; no files gives
            // null.
            List list = CollectionsKt.sortedWith(listEvidenceFiles(), new LogOrderComparator(0));
            if (list.isEmpty()) {
                return null;
            }
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // Any exception, including one from the concatenation, makes the result null.
            Analytics.concatenateFiles(file, list);
        } catch (Exception unused) {
            file = null;
        }
        return file;
    }

    /**
     * Probes each index in 0 until maxFiles and keeps only the files that exist. A
     * missing directory gives an empty list.
     */
    public final List<File> listEvidenceFiles() {
        if (!this.evidenceDir.exists()) {
            return CollectionsKt.emptyList();
        }
        IntRange intRangeRangeOf = RangesKt.until(0, this.maxFiles);
        ArrayList arrayList = new ArrayList();
        IntIterator it = intRangeRangeOf.iterator();
        while (it.hasNext()) {
            File fileOrNull = fileForIndex(it.nextInt());
            if (!fileOrNull.exists()) {
                fileOrNull = null;
            }
            if (fileOrNull != null) {
                arrayList.add(fileOrNull);
            }
        }
        return CollectionsKt.sortedWith(arrayList, new LogOrderComparator(2));
    }

    public static void appendLine(File file, String str) throws IOException {
        // Opens in append mode and writes the line plus "\n" as UTF-8, closing the writer, then
        // the stream, in finally blocks.
        FileOutputStream fileOutputStream = new FileOutputStream(file, true);
        Throwable streamError = null;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            Throwable writerError = null;
            try {
                outputStreamWriter.write(str);
                outputStreamWriter.write("\n");
            } catch (Throwable t) {
                writerError = t;
                throw t;
            } finally {
                CrashUtils.closeFinally(outputStreamWriter, writerError);
            }
        } catch (Throwable t) {
            streamError = t;
            throw t;
        } finally {
            CrashUtils.closeFinally(fileOutputStream, streamError);
        }
    }
}
