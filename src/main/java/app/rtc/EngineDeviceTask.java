/*
 * A zero-argument callback holding an RTC client and an optional audio device type; invoking it
 * reads the device type's value when one is given and returns Unit.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.type.AudioDeviceType;

public final class EngineDeviceTask extends Lambda implements Function0 {
    public final RtcClient client;
    public final AudioDeviceType deviceType;

    public EngineDeviceTask(final RtcClient client, final AudioDeviceType deviceType, final int mode, final String label) {
        super(0);
        this.client = client;
        this.deviceType = deviceType;
    }

    @Override
    public final Object invoke() {
        final AudioDeviceType deviceType = this.deviceType;
        // A null device type skips the read, and the result is Unit either way.
        if (deviceType != null) {
            deviceType.value();
        }
        final CameraId default_CAMERA_ID = RtcClient.DEFAULT_CAMERA_ID;
        return Unit.INSTANCE;
    }
}
