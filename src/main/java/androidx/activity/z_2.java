/*
 * Keeps the parent's bar styling but replaces l so the window always extends into display cutouts.
 */
package androidx.activity;

import android.view.Window;

public final class z_2 extends y_2 {
    @Override
    public void l(Window window) {
        // Uses the always mode instead of the parent's short-edges mode, so content extends into
        // cutouts on any edge.
        v_2.C(window.getAttributes());
    }
}
