/*
 * Maps each CameraId ordinal to a switch number: front 1, back 2, external 3, and 0 for any other
 * constant. Each assignment is guarded on its own, so a constant missing at run time leaves only
 * its own slot at 0.
 */
package app.rtc;

import com.ss.bytertc.engine.data.CameraId;

public abstract class CameraIdSwitchMap {
    public static final int[] $SwitchMap$com$ss$bytertc$engine$data$CameraId;

    static {
        int[] map = new int[CameraId.values().length];
        try {
            map[CameraId.CAMERA_ID_FRONT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[CameraId.CAMERA_ID_BACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[CameraId.CAMERA_ID_EXTERNAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ss$bytertc$engine$data$CameraId = map;
    }
}
