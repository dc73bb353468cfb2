/*
 * Runs one of three deferred jobs, picked by which constructor built the task. Kind 0 opens the
 * system create-document picker for a MainActivity. Kind 1 copies a downloaded image to a chosen
 * Uri and reports a JSON result through a MediaBridge. Kind 2 sends a blocking telemetry event and
 * then releases a latch. All constructors fill the same generic fields, and run() casts them back
 * according to kind. JSON errors anywhere in run are rethrown unchecked.
 */
package app.webview2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.bridge.DownloadedImage;
import app.bridge.MediaBridge;
import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;

import com.solmerel.isle.MainActivity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class ActivityTask implements Runnable {
    /**
     * 0 means document picker, 1 image save and 2 telemetry, and only the constructor sets it.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    /**
     * Holds the MIME type for kind 0, the request id for kind 1, and the fixed event name for kind
     * 2.
     */
    public final String tag;

    /**
     * The tag argument is the MIME type and extra is the suggested filename.
     */
    public ActivityTask(MainActivity target, String tag, String extra, Function1 payload) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.tag = tag;
        this.extra = extra;
    }

    public ActivityTask(MediaBridge target, DownloadedImage payload, Uri extra, String tag) {
        this.kind = 1;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.tag = tag;
    }

    /**
     * Kind 2 takes no event name from the caller and always sends android_integrity_block.
     */
    public ActivityTask(TelemetryClient target, LinkedHashMap payload, CountDownLatch extra) {
        this.kind = 2;
        this.target = target;
        this.tag = "android_integrity_block";
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            int kind = this.kind;
            String str = this.tag;
            Object obj = this.extra;
            Object obj2 = this.payload;
            Object obj3 = this.target;
            switch (kind) {
                case 0:
                    MainActivity this$0 = (MainActivity) obj3;
                    Function1 callback = (Function1) obj2;
                    String filename = (String) obj;
                    CrashUtils.checkParameterNotNull(this$0, "this$0");
                    CrashUtils.checkParameterNotNull(callback, "$callback");
                    CrashUtils.checkParameterNotNull(str, "$mime");
                    CrashUtils.checkParameterNotNull(filename, "$filename");
                    // Only one picker callback may be pending. A second request gets null at once
                    // and leaves the first one in place.
                    if (this$0.pendingPermissionCallback != null) {
                        callback.invoke(null);
                        return;
                    }
                    // Stored before the launch; the failure branch below clears it again.
                    this$0.pendingPermissionCallback = callback;
                    // CREATE_DOCUMENT with the OPENABLE category asks the user where to create a
                    // new document of the given MIME type, offering the filename as its title.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType(str);
                    intent.putExtra("android.intent.extra.TITLE", filename);
                    try {
                        // beginSuspend is paired with the endSuspend in the catch, so a failed
                        // launch undoes it.
                        this$0.beginSuspend();
                        this$0.videoPickerLauncher.launch(intent);
                        return;
                    } catch (ActivityNotFoundException unused) {
                        this$0.endSuspend();
                        this$0.pendingPermissionCallback = null;
                        callback.invoke(null);
                        return;
                    }
                case 1:
                    MediaBridge this$02 = (MediaBridge) obj3;
                    DownloadedImage snapshot = (DownloadedImage) obj2;
                    Uri targetUri = (Uri) obj;
                    CrashUtils.checkParameterNotNull(this$02, "this$0");
                    CrashUtils.checkParameterNotNull(str, "$requestId");
                    try {
                        // On success the caller gets {"ok":true,"data":{"saved":true}} under its
                        // request id.
                        this$02.copyToUri(snapshot, targetUri);
                        Object json = new JSONObject().put("saved", true);
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("ok", true);
                        if (json == null) {
                            json = JSONObject.NULL;
                        }
                        jSONObject.put("data", json);
                        String jSONObject2 = jSONObject.toString();
                        CrashUtils.checkNotNullValue(jSONObject2, "toString(...)");
                        this$02.dispatchResult(str, jSONObject2);
                        return;
                    } catch (SecurityException e2) {
                        String str3 = e2.getMessage();
                        if (str3 == null) {
                            str3 = "Failed to save image";
                        }
                        JSONObject jSONObject6 = new JSONObject();
                        jSONObject6.put("code", "SAVE_FAILED");
                        jSONObject6.put("message", str3);
                        JSONObject jSONObject7 = new JSONObject();
                        jSONObject7.put("ok", false);
                        jSONObject7.put("error", jSONObject6);
                        String jSONObject8 = jSONObject7.toString();
                        CrashUtils.checkNotNullValue(jSONObject8, "toString(...)");
                        this$02.dispatchResult(str, jSONObject8);
                        return;
                    } catch (Exception e) {
                        // copyToUri is Kotlin and declares no IOException; other exceptions pass on unchanged.
                        if (!(e instanceof IOException)) {
                            throw sneakyThrow(e);
                        }
                        String str2 = e.getMessage();
                        if (str2 == null) {
                            str2 = "Failed to save image";
                        }
                        JSONObject jSONObject3 = new JSONObject();
                        jSONObject3.put("code", "SAVE_FAILED");
                        jSONObject3.put("message", str2);
                        JSONObject jSONObject4 = new JSONObject();
                        jSONObject4.put("ok", false);
                        jSONObject4.put("error", jSONObject3);
                        String jSONObject5 = jSONObject4.toString();
                        CrashUtils.checkNotNullValue(jSONObject5, "toString(...)");
                        this$02.dispatchResult(str, jSONObject5);
                        return;
                    } finally {
                        // The snapshot's file is deleted on every outcome, including when an
                        // unexpected exception propagates.
                        snapshot.file.delete();
                    }
                default:
                    TelemetryClient client = (TelemetryClient) obj3;
                    Map properties = (Map) obj2;
                    CountDownLatch done = (CountDownLatch) obj;
                    CrashUtils.checkParameterNotNull(client, "$client");
                    CrashUtils.checkParameterNotNull(str, "$event");
                    CrashUtils.checkParameterNotNull(properties, "$properties");
                    CrashUtils.checkParameterNotNull(done, "$done");
                    // The send blocks on whatever thread runs this task. Counting down in finally
                    // releases any thread waiting on the latch, even when the send throws.
                    try {
                        client.sendBlocking(Stability.SECURITY, str, properties);
                        return;
                    } finally {
                        done.countDown();
                    }
            }
        } catch (JSONException jsonError) {
            // JSONException is checked, so it is passed on as-is without being wrapped.
            throw sneakyThrow(jsonError);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
