/*
 * Colors and styles the status and navigation bars for a window. A dark flag selects each style's
 * b color, otherwise its a color, and it also turns off light bar icons.
 */
package androidx.activity;

import android.os.Build;
import android.view.View;
import android.view.Window;

import actions.ActionRef;
import bars.SystemBarsHolder;
import app.bridge.EventTracker;
import controllers.LegacyBarController;
import controllers.ModernBarController;
import insets.BarAppearanceController;

public class u_2 extends ActionRef {
    public void I(p0_2 statusBarStyle, p0_2 navigationBarStyle, Window window, View view, boolean darkStatusBar, boolean darkNavigationBar) {
        EventTracker.prepareWindow(window);
        // For example, darkStatusBar true uses statusBarStyle.b and switches light status icons
        // off below; false uses statusBarStyle.a and light icons.
        window.setStatusBarColor(darkStatusBar ? statusBarStyle.b : statusBarStyle.a);
        window.setNavigationBarColor(darkNavigationBar ? navigationBarStyle.b : navigationBarStyle.a);
        new SystemBarsHolder();
        BarAppearanceController controller;
        // API 30 and above use the modern controller; older levels fall back to the legacy one.
        // Both get the same light flags, which are the inverse of the dark flags.
        if (Build.VERSION.SDK_INT >= 30) {
            controller = new ModernBarController(window);
        } else {
            controller = new LegacyBarController(window);
        }
        controller.setLightStatusBars(!darkStatusBar);
        controller.setLightNavigationBars(!darkNavigationBar);
    }
}
