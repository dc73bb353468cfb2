/*
 * Thin static wrappers around platform calls: disabling forced status-bar contrast, pulling CDMA
 * or LTE entries from a SignalStrength, and creating an empty WindowInsets.Builder.
 */
package androidx.activity;

import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.view.Window;
import android.view.WindowInsets;

import java.util.List;

public abstract class x_2 {
    public static void w(Window window) {
        // Stops the system from adding a contrast scrim behind the status bar, so the color that
        // was set is shown as it is.
        window.setStatusBarContrastEnforced(false);
    }

    public static List C(SignalStrength signalStrength) {
        // Returns only the CDMA entries of the signal strength; the list is empty when the device
        // reports none.
        return signalStrength.getCellSignalStrengths(CellSignalStrengthCdma.class);
    }

    public static List t(SignalStrength signalStrength) {
        return signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
    }

    public static WindowInsets.Builder o() {
        return new WindowInsets.Builder();
    }
}
