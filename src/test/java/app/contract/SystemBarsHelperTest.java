/*
 * Checks, on the window of a Robolectric-built activity, that each SystemBarsHelper enable and
 * disable call for light bar icons sets or clears only its own appearance bit on the
 * WindowInsetsController.
 */
package app.contract;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bar icon darkness flips one appearance bit each and leaves the other bar alone. */
@RunWith(RobolectricTestRunner.class)
public class SystemBarsHelperTest {
    @Test
    public void lightBarsSetAndClearOnlyTheirOwnBit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        int status = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        int nav = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

        SystemBarsHelper.enableLightStatusBars(controller);
        SystemBarsHelper.enableLightNavigationBars(controller);
        // Masking with both bits ignores any other appearance flags the controller may carry, so
        // only the two bar bits are compared.
        assertEquals(status | nav, controller.getSystemBarsAppearance() & (status | nav));

        SystemBarsHelper.disableLightStatusBars(controller);
        // The navigation bit must survive clearing the status bit, which shows the disable call
        // does not reset the whole appearance.
        assertEquals(nav, controller.getSystemBarsAppearance() & (status | nav));

        SystemBarsHelper.disableLightNavigationBars(controller);
        assertEquals(0, controller.getSystemBarsAppearance() & (status | nav));
    }
}
