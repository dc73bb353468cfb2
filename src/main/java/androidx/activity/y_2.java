/*
 * Bar styling that also honors each style's c value. A c of 0 forces a fully transparent bar
 * color, and the status-bar contrast scrim is always disabled, while the navigation scrim stays on
 * only for a navigation style whose c is 0. The l override from the parent still applies.
 */
package androidx.activity;

import android.os.Build;
import android.view.View;
import android.view.Window;

import bars.SystemBarsHolder;
import app.bridge.EventTracker;
import controllers.LegacyBarController;
import controllers.ModernBarController;
import insets.BarAppearanceController;

public class y_2 extends w_2 {
    @Override
    public void I(p0_2 statusBarStyle, p0_2 navigationBarStyle, Window window, View view, boolean darkStatusBar, boolean darkNavigationBar) {
        EventTracker.prepareWindow(window);
        // When c is 0, the color is 0, which is fully transparent; otherwise the dark flag picks b
        // or a as in the parent class.
        window.setStatusBarColor(statusBarStyle.c == 0 ? 0 : darkStatusBar ? statusBarStyle.b : statusBarStyle.a);
        int navigationMode = navigationBarStyle.c;
        window.setNavigationBarColor(navigationMode == 0 ? 0 : darkNavigationBar ? navigationBarStyle.b : navigationBarStyle.a);
        x_2.w(window);
        // With c = 0 the navigation bar is transparent and the system keeps its contrast scrim;
        // with any other c, the chosen color is shown without a scrim.
        window.setNavigationBarContrastEnforced(navigationMode == 0);
        new SystemBarsHolder();
        BarAppearanceController controller;
        if (Build.VERSION.SDK_INT >= 30) {
            controller = new ModernBarController(window);
        } else {
            controller = new LegacyBarController(window);
        }
        controller.setLightStatusBars(!darkStatusBar);
        controller.setLightNavigationBars(!darkNavigationBar);
    }
}
