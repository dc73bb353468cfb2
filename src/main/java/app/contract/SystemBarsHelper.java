/*
 * Static wrappers switch the light appearance of the navigation bar or status bar on or off, and
 * one method reads the SDK extension version for level 30.
 */
package app.contract;

import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static int getExtensionVersion() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static void enableLightNavigationBars(WindowInsetsController windowInsetsController) {
        // setSystemBarsAppearance changes only the bits named in its second argument, the mask, so
        // (16, 16) sets bit 16 and (0, 16) clears it, leaving other bits alone.
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void disableLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }

    public static void enableLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void disableLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }
}
