/*
 * Handles the main WebView's requests for camera or microphone capture and for file selection,
 * keeping the pending state on MainActivity. A capture request is granted at once if it asks only
 * for audio and video capture and the matching Android permissions are already held. Otherwise a
 * consent dialog lists the missing permissions, and the request waits in pendingPermissionRequest
 * until a dialog task resolves it or the page cancels. A file chooser request replaces any earlier
 * callback and launches an intent.
 */
package app.webview2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solmerel.isle.MainActivity;

import app.bridge.EventTracker;
import app.consent.ConsentHost;
import app.crash3.CrashUtils;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Object obj;
        Object obj2;
        CrashUtils.checkParameterNotNull(permissionRequest, "request");
        String[] resources = permissionRequest.getResources();
        CrashUtils.checkExpressionValueIsNotNull(resources, "getResources(...)");
        // Keeps only the audio and video capture resources.
        Collection arrayList = new ArrayList();
        for (String str : resources) {
            if (CrashUtils.equalsNullSafe(str, "android.webkit.resource.AUDIO_CAPTURE") || CrashUtils.equalsNullSafe(str, "android.webkit.resource.VIDEO_CAPTURE")) {
                arrayList.add(str);
            }
        }
        String[] strArr = (String[]) arrayList.toArray(new String[0]);
        // A request is denied if it asks for nothing supported or adds any other resource. For
        // example, AUDIO_CAPTURE plus MIDI_SYSEX filters to one of two entries; the lengths
        // differ, so it is denied.
        if (strArr.length == 0 || strArr.length != permissionRequest.getResources().length) {
            permissionRequest.deny();
            return;
        }
        MainActivity mainActivity = this.activity;
        // Only one request can wait on the dialog; a second one arriving meanwhile is denied, not
        // queued.
        if (mainActivity.pendingPermissionRequest != null) {
            permissionRequest.deny();
            return;
        }
        mainActivity.getClass();
        ArrayList arrayList2 = new ArrayList();
        int length = strArr.length;
        int i = 0;
        // Each loop maps a capture resource to its Android permission. The permission is added to
        // the list to ask for only when checkSelfPermission returns non-zero.
        while (true) {
            if (i >= length) {
                obj = null;
                break;
            } else {
                if (CrashUtils.equalsNullSafe(strArr[i], "android.webkit.resource.AUDIO_CAPTURE")) {
                    obj = "android.permission.RECORD_AUDIO";
                    break;
                }
                i++;
            }
        }
        String str2 = (String) obj;
        if (str2 != null && EventTracker.checkSelfPermission(mainActivity, str2) != 0) {
            arrayList2.add(str2);
        }
        int length2 = strArr.length;
        int i2 = 0;
        while (true) {
            if (i2 >= length2) {
                obj2 = null;
                break;
            } else {
                if (CrashUtils.equalsNullSafe(strArr[i2], "android.webkit.resource.VIDEO_CAPTURE")) {
                    obj2 = "android.permission.CAMERA";
                    break;
                }
                i2++;
            }
        }
        String str3 = (String) obj2;
        if (str3 != null && EventTracker.checkSelfPermission(mainActivity, str3) != 0) {
            arrayList2.add(str3);
        }
        String[] strArr2 = (String[]) arrayList2.toArray(new String[0]);
        // With nothing left to ask for, the whole filtered resource list is granted without a
        // dialog.
        if (strArr2.length == 0) {
            permissionRequest.grant(strArr);
            return;
        }
        // The full resource list and the request are stored before the dialog opens, so its grant
        // and deny tasks and onPermissionRequestCanceled can find them. The dialog shows only the
        // missing permissions, each with its purpose text.
        mainActivity.pendingPermissions = strArr;
        mainActivity.pendingPermissionRequest = permissionRequest;
        mainActivity.permissionDialog = mainActivity.permissionDialogHost.show(strArr2, MapsKt.mapOf(new Pair("android.permission.RECORD_AUDIO", "麦克风权限：用于当前功能的录音或通话。"), new Pair("android.permission.CAMERA", "相机权限：用于当前视频功能，采集摄像头画面。")), new BridgeTask(mainActivity, permissionRequest, strArr2, 1), new RtcCallbackTask(mainActivity, 1, permissionRequest));
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        CrashUtils.checkParameterNotNull(permissionRequest, "request");
        MainActivity mainActivity = this.activity;
        // Compared by identity, so a cancel for any other request leaves the pending state alone.
        if (mainActivity.pendingPermissionRequest != permissionRequest) {
            return;
        }
        mainActivity.pendingPermissionRequest = null;
        mainActivity.pendingPermissions = null;
        Dialog dialog = mainActivity.permissionDialog;
        mainActivity.permissionDialog = null;
        // The host's dialog is cancelled only when the activity was showing one; its reference is
        // cleared before cancel runs.
        if (dialog != null) {
            ConsentHost permissionDialogHolder = mainActivity.permissionDialogHost;
            Dialog shownDialog = permissionDialogHolder.dialog;
            permissionDialogHolder.dialog = null;
            if (shownDialog != null) {
                shownDialog.cancel();
            }
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // An earlier chooser callback that is still pending is answered with null before it is
        // replaced, so the page is not left waiting on it.
        ValueCallback valueCallback2 = mainActivity.fileChooserCallback;
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        try {
            mainActivity.beginSuspend();
            mainActivity.contactPickerLauncher.launch(MainActivity.createFileChooserIntent(mainActivity, fileChooserParams));
        } catch (ActivityNotFoundException unused) {
            mainActivity.endSuspend();
            mainActivity.fileChooserCallback = null;
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
        }
        // Returns true on both paths, telling the WebView that this client will answer the
        // callback.
        return true;
    }
}
