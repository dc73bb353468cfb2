/*
 * Deferred task that enters the activity's suspend state and then starts a request for a list of
 * permissions through the activity's launcher. If no activity can take the launch, it drops the
 * pending RTC request and callback and ends the suspend. It then marks every requested permission
 * as denied and answers the callback with a media permission error built from the mode and the two
 * icon flags.
 */
package app.webview2;

import android.content.ActivityNotFoundException;

import app.nativebridge.NativeBridge;
import app.rtc.MediaMode;
import com.solmerel.isle.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RequestPermissionsTask extends Lambda implements Function0 {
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
        this.activity.beginSuspend();
        try {
            // The list is copied into a String array, so any non-String element would make toArray
            // throw ArrayStoreException.
            this.activity.documentPickerLauncher.launch((String[]) this.permissions.toArray(new String[0]));
        } catch (ActivityNotFoundException e) {
            this.activity.pendingRtcRequest = null;
            this.activity.rtcPermissionCallback = null;
            this.activity.endSuspend();
            Iterable iterable = this.permissions;
            // For a short list the computed capacity is below 16, so the map starts at 16. A
            // LinkedHashMap keeps the order of the request list.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Map denied = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            // No launcher available: report every requested permission as denied
            for (Object permission : iterable) {
                denied.put(permission, Boolean.FALSE);
            }
            this.activity.handleDeniedPermissions(denied);
            String str = NativeBridge.getMediaPermissionError(this.config, this.useDarkIcons, this.useDarkNavIcons);
            this.callback.invoke(str);
        }
        return Unit.INSTANCE;
    }
}
