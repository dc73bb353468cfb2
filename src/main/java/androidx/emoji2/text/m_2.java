package androidx.emoji2.text;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.solmerel.isle.MainActivity;

import app.bridge.EventTracker;
import app.rtc.MediaMode;
import app.webview2.PermissionCallbackTask;
import app.webview2.RequestPermissionsTask;

import kotlin.jvm.functions.Function1;

/**
 * requestNativeRtcPermissions (kind 3), run on the UI thread for a native RTC call start. The
 * callback gets null when the microphone (and, for video, the camera) is already granted.
 * Otherwise the purpose dialog is shown; continuing launches the system request
 * (RequestPermissionsTask, answered by MainActivityCallback kind 5) and cancelling answers
 * RTC_PERMISSION_REQUEST_CANCELLED (PermissionCallbackTask kind 0).
 */
public final class m_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int d;

    public m_2(Object target, Object callback, Object argument, int kind) {
        this.a = target;
        this.b = callback;
        this.c = argument;
        this.d = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) this.a;
        Function1 callback = (Function1) this.b;
        MediaMode mediaMode = (MediaMode) this.c;
        boolean micGranted = EventTracker.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        boolean cameraGranted = EventTracker.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        ArrayList permissions = new ArrayList();
        LinkedHashMap purposes = new LinkedHashMap();
        if (!micGranted) {
            permissions.add("android.permission.RECORD_AUDIO");
            purposes.put("android.permission.RECORD_AUDIO", "麦克风权限：用于 AI 通话中的语音对话。");
        }
        // The camera is needed only for video calls.
        if (mediaMode == MediaMode.VIDEO && !cameraGranted) {
            permissions.add("android.permission.CAMERA");
            purposes.put("android.permission.CAMERA", "相机权限：用于 AI 视频通话中的画面。");
        }
        if (permissions.isEmpty()) {
            callback.invoke(null);
            return;
        }
        // A newer request replaces a pending one; the pending one's cancel task then finds a
        // different callback and does nothing.
        activity.pendingRtcRequest = mediaMode;
        activity.rtcPermissionCallback = callback;
        RequestPermissionsTask launchTask = new RequestPermissionsTask(activity, permissions, callback, mediaMode, micGranted, cameraGranted);
        PermissionCallbackTask cancelTask = new PermissionCallbackTask(activity, callback, 0);
        activity.permissionDialogHost.show((String[]) permissions.toArray(new String[0]), purposes, launchTask, cancelTask);
    }
}
