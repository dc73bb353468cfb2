/*
 * Chooses a camera capture size from device traits: a quality preset is picked from SDK level,
 * total memory, CPU core count and the low-RAM flag, then the largest size allowed for that preset
 * that the camera supports is returned. Sizes are tried from largest to smallest, and
 * IllegalArgumentException is thrown on invalid input or when no allowed size is supported.
 */
package app.rtc;

import kotlin.collections.CollectionsKt;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import app.crash3.CrashUtils;

public abstract class CaptureSizePolicy {
    /**
     * Ordered largest to smallest: filtering drops entries from the front and the error message
     * reads the last entry as the minimum, so this order must be kept.
     */
    public static final List<CaptureSize> captureSizes = CrashUtils.listOfArgs(new CaptureSize[]{new CaptureSize(QualityPreset.HIGH, 1440, 2560), new CaptureSize(QualityPreset.BALANCED, 1080, 1920), new CaptureSize(QualityPreset.LOW, 720, 1280)});

    public static final CaptureSize selectCaptureSize(int sdkInt, int previewSdkInt, long totalMemoryBytes, boolean isLowRam, int cpuCoreCount, LinkedHashSet<CaptureSizeKey> supportedCaptureSizes) {
        List eligible;
        Object element;
        if (!(sdkInt > 0)) {
            throw new IllegalArgumentException("sdkInt must be positive".toString());
        }
        if (!(totalMemoryBytes > 0)) {
            throw new IllegalArgumentException("totalMemoryBytes must be positive".toString());
        }
        if (!(cpuCoreCount > 0)) {
            throw new IllegalArgumentException("cpuCoreCount must be positive".toString());
        }
        if (!(!supportedCaptureSizes.isEmpty())) {
            throw new IllegalArgumentException("supportedCaptureSizes must not be empty".toString());
        }
        QualityPreset qualityPreset = QualityPreset.LOW;
        // A low-RAM device always stays LOW regardless of its other traits.
        if (!isLowRam) {
            QualityPreset qualityPreset2 = QualityPreset.HIGH;
            // previewSdkInt of 31 or more alone gives HIGH. Example: previewSdkInt 0, sdkInt 30,
            // 4000000000 bytes and 6 cores fails this test but passes 3758096384 bytes and 4
            // cores, so BALANCED is chosen.
            boolean z2 = previewSdkInt >= 31 || (sdkInt >= 29 && totalMemoryBytes >= 7516192768L && cpuCoreCount >= 8);
            if (z2) {
                qualityPreset = qualityPreset2;
            } else if (totalMemoryBytes >= 3758096384L && cpuCoreCount >= 4) {
                qualityPreset = QualityPreset.BALANCED;
            }
        }
        int ordinal = qualityPreset.ordinal();
        List list = captureSizes;
        // Lower presets skip the larger sizes at the front of the list
        if (ordinal != 0) {
            // The drop count equals the ordinal: ordinal 1 starts at 1080x1920, ordinal 2 tries
            // only 720x1280, and any ordinal above 2 throws.
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                eligible = CollectionsKt.drop((Iterable) list, 2);
            } else {
                eligible = CollectionsKt.drop((Iterable) list, 1);
            }
        } else {
            eligible = list;
        }
        // The first eligible size whose width and height appear in the supported set wins, matched
        // through CaptureSizeKey equality.
        Iterator it = ((Iterable) eligible).iterator();
        while (true) {
            if (!it.hasNext()) {
                element = null;
                break;
            }
            element = it.next();
            CaptureSize captureSize = (CaptureSize) element;
            if (supportedCaptureSizes.contains(new CaptureSizeKey(captureSize.width, captureSize.height))) {
                break;
            }
        }
        CaptureSize captureSize2 = (CaptureSize) element;
        if (captureSize2 != null) {
            return captureSize2;
        }
        // No eligible size is supported, and the message cites the full list's last entry,
        // 720x1280, as the minimum.
        throw new IllegalArgumentException("camera does not support the minimum " + ((CaptureSize) CollectionsKt.last(list)).width + "x" + ((CaptureSize) CollectionsKt.last(list)).height + " capture size");
    }
}
