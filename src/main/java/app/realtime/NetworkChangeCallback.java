/*
 * Reacts to connectivity changes for the owner. Each callback tracks an analytics event, then
 * records a chat snapshot keyed by the owner's current id when that id is non-null and non-blank,
 * then runs the owner's matching action. The snapshot step is throttled inside SnapshotStore, and
 * the action runs whether or not a snapshot was taken.
 */
package app.realtime;

import android.net.ConnectivityManager;
import android.net.Network;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import java.util.Map;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final RealtimeDependencies owner;

    public NetworkChangeCallback(RealtimeDependencies owner) {
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        CrashUtils.checkParameterNotNull(network, "network");
        Map analyticsParams = MapsKt.emptyMap();
        EventTracker.track("realtime_network_available", analyticsParams);
        RealtimeDependencies realtimeDependencies = this.owner;
        // The provider's result is used as the session id of the snapshot, and the same empty map
        // serves as both the tracked params and the snapshot extras.
        String str = (String) realtimeDependencies.channelIdProvider.invoke();
        if (str != null && !StringsKt.isBlank(str)) {
            SnapshotStore.recordSnapshot("network_available", "chat", analyticsParams, str);
        }
        realtimeDependencies.onAvailableAction.invoke();
    }

    @Override
    public final void onLost(Network network) {
        CrashUtils.checkParameterNotNull(network, "network");
        Map analyticsParams = MapsKt.emptyMap();
        EventTracker.track("realtime_network_lost", analyticsParams);
        RealtimeDependencies realtimeDependencies = this.owner;
        String str = (String) realtimeDependencies.channelIdProvider.invoke();
        if (str != null && !StringsKt.isBlank(str)) {
            SnapshotStore.recordSnapshot("network_lost", "chat", analyticsParams, str);
        }
        // Same order as onAvailable: track, optional snapshot, then the owner's lost action.
        realtimeDependencies.onLostAction.invoke();
    }
}
