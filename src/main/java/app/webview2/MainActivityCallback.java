/*
 * Handles MainActivity's registered activity results, its window insets and its delayed tasks.
 * onActivityResult() calls endSuspend() on the activity, takes any pending request or callback
 * stored on the activity and clears that field, then answers it from the result: notification
 * permission, file chooser, WebView media permission, microphone, RTC media permissions or a
 * picked URI. scheduleTask() posts a callback to either the main handler or the scheduler and
 * returns a handle that can cancel it. onApplyWindowInsets() copies system bar and keyboard sizes
 * onto the activity before its bars are reapplied.
 */
package app.webview2;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.solmerel.isle.MainActivity;

import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.nativebridge.NativeBridge;
import app.rtc.MediaMode;
import app.schedule.FutureHandle;
import app.webview.AccessValid;
import app.webview.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Serves several result types from one class: kind selects the branch in onActivityResult() and the timer in
 * scheduleTask(), so callers must pass the kind that matches the result type they register for.
 */
public final class MainActivityCallback implements AccessValid, ActivityResultCallback, OnApplyWindowInsetsListener {
  public final int kind;
  public final MainActivity activity;

  public MainActivityCallback(MainActivity mainActivity, int i10) {
    this.kind = i10;
    this.activity = mainActivity;
  }

  @Override
  public final void onActivityResult(Object obj) {
    // Every branch calls endSuspend() exactly once, including the early returns. Kinds with no
    // case of their own (0, 1 and others) take the file-chooser path.
    int i10 = this.kind;
    MainActivity mainActivity = this.activity;
    switch (i10) {
      case 2:
        // The result maps each requested permission name to its granted Boolean; a missing or
        // non-true POST_NOTIFICATIONS entry counts as declined.
        Map map = (Map) obj;
        mainActivity.endSuspend();
        if (!CrashUtils.equalsNullSafe(map.get("android.permission.POST_NOTIFICATIONS"), Boolean.TRUE)) {
          // Stores the current wall-clock time of the decline; apply() writes the preference
          // asynchronously.
          mainActivity.getSharedPreferences("notification_permission", Context.MODE_PRIVATE).edit().putLong("last_declined_at_ms", System.currentTimeMillis()).apply();
        }
        mainActivity.handleDeniedPermissions(map);
        if (CrashUtils.equalsNullSafe(map.get("android.permission.POST_NOTIFICATIONS"), Boolean.TRUE)) {
          // The realtime service is only started once notifications are granted.
          mainActivity.startRealtimeServiceIfAllowed();
          return;
        }
        return;
      default:
        ActivityResult activityResultWrapper = (ActivityResult) obj;
        mainActivity.endSuspend();
        ValueCallback valueCallback = mainActivity.fileChooserCallback;
        if (valueCallback != null) {
          // The field is cleared before answering so a later result cannot deliver to the same
          // callback twice.
          mainActivity.fileChooserCallback = null;
          // -1 is Activity.RESULT_OK; a cancelled or failed chooser is answered with null.
          if (activityResultWrapper.getResultCode() != -1) {
            valueCallback.onReceiveValue(null);
            return;
          }
          Uri[] selectedUris = null;
          Intent intent = activityResultWrapper.getData();
          if (intent != null) {
            ClipData clipData = intent.getClipData();
            // A multi-select result arrives as ClipData; items with a null URI are dropped, so 3
            // items with one null URI give an array of 2, and all-null items leave selectedUris
            // null.
            if (clipData != null && clipData.getItemCount() > 0) {
              int itemCount = clipData.getItemCount();
              Uri[] uriArr = new Uri[itemCount];
              for (int i12 = 0; i12 < itemCount; i12++) {
                uriArr[i12] = clipData.getItemAt(i12).getUri();
              }
              List uriList = ArraysKt.filterNotNull(uriArr);
              if (!uriList.isEmpty()) {
                selectedUris = (Uri[]) uriList.toArray(new Uri[0]);
              }
            } else {
              // A single selection arrives as the intent's data URI instead.
              Uri data = intent.getData();
              if (data != null) {
                selectedUris = new Uri[]{data};
              }
            }
          }
          // The chooser callback must always be answered, even with no selection
          valueCallback.onReceiveValue(selectedUris);
          return;
        }
        return;
      case 3:
        Map map3 = (Map) obj;
        PermissionRequest permissionRequest = mainActivity.pendingPermissionRequest;
        String[] strArr3 = mainActivity.pendingPermissions;
        // The pending WebView request and its resource list are taken and cleared up front so the
        // request is answered only once.
        mainActivity.pendingPermissionRequest = null;
        mainActivity.pendingPermissions = null;
        mainActivity.endSuspend();
        if (permissionRequest != null) {
          if (strArr3 != null) {
            // Deny when a requested capture resource lacks its runtime permission
            for (String str2 : strArr3) {
              if (CrashUtils.equalsNullSafe(str2, "android.webkit.resource.AUDIO_CAPTURE")) {
                // A resource passes if the dialog granted it or the permission is already granted
                // (0 is PERMISSION_GRANTED), so an earlier grant still counts when the dialog
                // result map lacks it.
                if (!CrashUtils.equalsNullSafe(map3.get("android.permission.RECORD_AUDIO"), Boolean.TRUE) && EventTracker.checkPermission(mainActivity, "android.permission.RECORD_AUDIO") != 0) {
                  permissionRequest.deny();
                  return;
                }
                // Only the first matching resource entry is checked.
                break;
              }
            }
            for (String str3 : strArr3) {
              if (CrashUtils.equalsNullSafe(str3, "android.webkit.resource.VIDEO_CAPTURE")) {
                if (!CrashUtils.equalsNullSafe(map3.get("android.permission.CAMERA"), Boolean.TRUE) && EventTracker.checkPermission(mainActivity, "android.permission.CAMERA") != 0) {
                  permissionRequest.deny();
                  return;
                }
                break;
              }
            }
            // Grants every resource originally requested, including ones other than audio and
            // video capture.
            permissionRequest.grant(strArr3);
            return;
          }
          // A request with no stored resource list is denied.
          permissionRequest.deny();
          return;
        }
        return;
      case 4:
        // A single-permission launcher yields one Boolean rather than a map.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        Function1 function1 = mainActivity.micPermissionCallback;
        mainActivity.micPermissionCallback = null;
        mainActivity.endSuspend();
        if (!booleanValue) {
          mainActivity.handleDeniedPermissions(MapsKt.mapOf(new Pair("android.permission.RECORD_AUDIO", Boolean.FALSE)));
        }
        if (function1 != null) {
          // The callback receives null on success or ErrorCode.PERMISSION_DENIED on denial.
          function1.invoke(booleanValue ? null : ErrorCode.PERMISSION_DENIED);
          return;
        }
        return;
      case 5:
        Map map4 = (Map) obj;
        MediaMode mediaMode2 = mainActivity.pendingRtcRequest;
        Function1 function12 = mainActivity.rtcPermissionCallback;
        mainActivity.pendingRtcRequest = null;
        mainActivity.rtcPermissionCallback = null;
        mainActivity.endSuspend();
        // The request is answered only when both the media mode and its callback were pending.
        if (mediaMode2 != null && function12 != null) {
          // Each permission counts as granted if either the dialog result or the current
          // permission check grants it.
          boolean z11 = CrashUtils.equalsNullSafe(map4.get("android.permission.RECORD_AUDIO"), Boolean.TRUE) || EventTracker.checkPermission(mainActivity, "android.permission.RECORD_AUDIO") == 0;
          boolean cameraGranted = CrashUtils.equalsNullSafe(map4.get("android.permission.CAMERA"), Boolean.TRUE) || EventTracker.checkPermission(mainActivity, "android.permission.CAMERA") == 0;
          String permissionError = NativeBridge.getMediaPermissionError(mediaMode2, z11, cameraGranted);
          if (!map4.isEmpty()) {
            Iterator it = map4.entrySet().iterator();
            while (it.hasNext()) {
              // handleDeniedPermissions() gets the whole map once, as soon as any entry is false.
              if (!((Boolean) ((Map.Entry) it.next()).getValue())) {
                mainActivity.handleDeniedPermissions(map4);
                break;
              }
            }
          }
          // The callback is invoked whether or not any permission was denied, with the error
          // computed from the mode and both flags.
          function12.invoke(permissionError);
          return;
        }
        return;
      case 6:
        ActivityResult activityResultWrapper2 = (ActivityResult) obj;
        Function1 function13 = mainActivity.pendingPermissionCallback;
        mainActivity.pendingPermissionCallback = null;
        mainActivity.endSuspend();
        if (function13 != null) {
          Uri pickedUri = null;
          Intent intent2 = activityResultWrapper2.getData();
          if (intent2 != null) {
            Uri uri = intent2.getData();
            // A URI is passed on only when the result is RESULT_OK and the intent carries data;
            // otherwise the callback gets null.
            if (uri != null && activityResultWrapper2.getResultCode() == -1) {
              pickedUri = uri;
            }
          }
          function13.invoke(pickedUri);
          return;
        }
        return;
    }
  }

  @Override
  public final ScheduledTask scheduleTask(long j10, Function0 callback) {
    MainActivity mainActivity = this.activity;
    // Kind 0 runs on the main handler and can be cancelled through it. Every other kind uses
    // scheduler, where j10 is taken as milliseconds.
    switch (this.kind) {
      case 0:
        DeferredCallbackRunnable deferredCallbackRunnable = new DeferredCallbackRunnable(callback, 0);
        mainActivity.mainHandler.postDelayed(deferredCallbackRunnable, j10);
        // Cancelling removes this exact runnable from the same handler it was posted to.
        return new RemovableCallback(mainActivity, deferredCallbackRunnable);
      default:
        DeferredCallbackRunnable deferredCallbackRunnable2 = new DeferredCallbackRunnable(callback, 1);
        ScheduledFuture schedule = mainActivity.scheduler.schedule(deferredCallbackRunnable2, j10, TimeUnit.MILLISECONDS);
        // Cancelling goes through the ScheduledFuture returned by the scheduler.
        return new FutureHandle(schedule);
    }
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    MainActivity mainActivity = this.activity;
    Insets insets2 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    Insets insets3 = insets.getInsets(WindowInsetsCompat.Type.ime());
    int i10 = insets2.bottom;
    int i11 = insets3.bottom;
    // Keyboard height beyond the system bars, if the keyboard is shown
    int keyboardOverlap = i11 > 0 ? Math.max(0, i11 - i10) : 0;
    mainActivity.topInsetPx = insets2.top;
    // bottomInsetPx holds only the keyboard overlap; the bar height goes to bottomInsetDp.
    mainActivity.bottomInsetPx = keyboardOverlap;
    // Converts the bar height to dp, e.g. 126 px at density 3.0 gives 42.
    mainActivity.bottomInsetDp = i10 / mainActivity.getResources().getDisplayMetrics().density;
    // applySystemBars() reads the fields set above, so they must be assigned first.
    mainActivity.applySystemBars();
    // Returns the insets unconsumed so child views still receive them.
    return insets;
  }
}
