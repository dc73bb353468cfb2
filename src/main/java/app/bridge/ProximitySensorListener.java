/*
 * Turns proximity readings into a delayed route change on the shared call bridge. Each reading is
 * reduced to near or far and ignored unless it flips the bridge's stored state. A route reconcile
 * is then scheduled on the main handler 700 ms later, replacing any earlier pending one. This
 * happens only when no native session is still waiting to connect and there is neither an external
 * output nor a manual route.
 */
package app.bridge;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import app.crash3.CrashUtils;

public final class ProximitySensorListener implements SensorEventListener {
    public final Sensor sensor;
    public final NativeCallBridge bridge;

    public ProximitySensorListener(Sensor sensor, NativeCallBridge bridge) {
        this.sensor = sensor;
        this.bridge = bridge;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
    CrashUtils.checkParameterNotNull(event, "event");
    float[] values = event.values;
    CrashUtils.checkExpressionValueIsNotNull(values, "values");
    Float value = values.length == 0 ? null : Float.valueOf(values[0]);
    if (value == null) return;
    // Near means the reading is below the sensor's maximum range: with a range of 5.0, a reading
    // of 0.0 is near and a reading of 5.0 is far.
    boolean near = value < sensor.getMaximumRange();
    if (CrashUtils.equalsNullSafe(near, bridge.proximityState)) return;
    bridge.proximityState = near;
    StringBuilder sb = new StringBuilder();
    sb.append("Proximity changed near=");
    sb.append(near);
    sb.append(" connected=");
    NativeCallBridge nativeCallBridge = bridge;
    sb.append(nativeCallBridge.callConnected);
    sb.append(" native=");
    sb.append(nativeCallBridge.session != null);
    Log.d("BridgeCall", sb.toString());
    if (bridge.session != null && !bridge.callConnected) return;
    if (bridge.hasExternalOutput()) return;
    NativeCallBridge nativeCallBridge2 = bridge;
    if (nativeCallBridge2.manualRoute) return;
    // Cancelling first keeps only the latest change pending, so rapid flips within 700 ms produce
    // a single reconcile.
    nativeCallBridge2.cancelPendingRunnable();
    // Once the proximity state has settled, the route is worked out again for the new state.
    Runnable pending = () -> {
        nativeCallBridge2.pendingRunnable = null;
        if (!nativeCallBridge2.reconcileRoute("proximity")) {
            Log.w("BridgeCall", "Native RTC route reconcile failed after proximity change");
        }
    };
    nativeCallBridge2.pendingRunnable = pending;
    nativeCallBridge2.mainHandler.postDelayed(pending, 700L);
}
}
