/*
 * Moves call audio handling between the built-in path and external devices as Android reports
 * device changes. An added device of an allowed type turns off proximity handling on the shared
 * bridge. A removal that leaves no external output turns proximity handling back on and, during a
 * connected call, reconciles the route again.
 */
package app.bridge;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.util.Log;

import app.call2.CallTypeHelper;
import app.crash3.CrashUtils;

public final class AudioDeviceMonitor extends AudioDeviceCallback {
    public final NativeCallBridge bridge;

    public AudioDeviceMonitor(NativeCallBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    CrashUtils.checkParameterNotNull(addedDevices, "addedDevices");
    for (android.media.AudioDeviceInfo info : addedDevices) {
        if (CallTypeHelper.isTypeAllowed(info.getType())) {
            // The first allowed device is enough, and the return skips the rest of the array, so
            // the teardown runs at most once per callback.
            bridge.cancelPendingRunnable();
            bridge.unregisterProximitySensor();
            bridge.releaseProximityWakeLock();
            return;
        }
    }
}

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    CrashUtils.checkParameterNotNull(removedDevices, "removedDevices");
    if (bridge.hasExternalOutput()) return;
    if (bridge.callConnected) {
        bridge.registerProximitySensor();
        bridge.acquireProximityWakeLock();
        NativeCallBridge nativeCallBridge = bridge;
        if (!nativeCallBridge.reconcileRoute("external_removed")) {
            Log.w("BridgeCall", "Native RTC route reconcile failed after external device removal");
            return;
        }
        return;
    }
    if (bridge.session != null) {
        bridge.registerProximitySensor();
    }
}
}
