package app.webview2;

import android.content.ActivityNotFoundException;

import app.bridge.NativeCallBridge;
import app.nativebridge.NativeBridge;
import app.rtc.MediaMode;
import app.update.Analytics;
import com.solmerel.isle.MainActivity;
import collections.LambdaBase;
import core.Unit;
import functions.Callback;
import functions.Function1;
import sequences.CollectionUtils;
import text.TextPattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Launches the request for the given permissions while the activity hold is taken. If no activity
 * can handle the launch, it clears pending RTC state, releases the hold, reports every permission
 * as denied and passes a media permission error string to the callback.
 */
public final class RequestPermissionsTask extends LambdaBase implements Callback {
    public final MainActivity activity;
    public final List permissions;
    public final Function1 callback;
    public final MediaMode config;
    public final boolean useDarkIcons;
    public final boolean useDarkNavIcons;

    public RequestPermissionsTask(MainActivity activity, ArrayList permissions, Function1 callback, MediaMode config, boolean useDarkIcons, boolean useDarkNavIcons) {
        super(0);
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
        this.config = config;
        this.useDarkIcons = useDarkIcons;
        this.useDarkNavIcons = useDarkNavIcons;
    }

    @Override
    public final Object invoke() {
        boolean z = MainActivity.isResumed;
        // The hold is taken before launching. Only the failure path below releases it; after a
        // successful launch it stays held.
        this.activity.acquireHold();
        try {
            this.activity.documentPickerLauncher.launch((String[]) this.permissions.toArray(new String[0]));
        } catch (ActivityNotFoundException e) {
            this.activity.pendingRtcRequest = null;
            this.activity.rtcPermissionCallback = null;
            this.activity.releaseHold();
            Iterable iterable = this.permissions;
            int capacity = Analytics.mapCapacity(CollectionUtils.collectionSizeOrDefault(iterable));
            // The capacity is never below 16. LinkedHashMap keeps the denial report in request
            // order.
            Map denied = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            // No launcher available: report every requested permission as denied
            for (Object permission : iterable) {
                denied.put(permission, Boolean.FALSE);
            }
            this.activity.handleDeniedPermissions(denied);
            TextPattern idPattern = NativeCallBridge.idPattern;
            String str = NativeBridge.getMediaPermissionError(this.config, this.useDarkIcons, this.useDarkNavIcons);
            this.callback.invoke(str);
        }
        return Unit.INSTANCE;
    }
}
