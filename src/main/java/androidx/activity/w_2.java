/*
 * Extends the bar styling with an l override that lays the window out into short-edge display
 * cutouts.
 */
package androidx.activity;

import android.view.Window;

public class w_2 extends u_2 {
    @Override
    public void l(Window window) {
        // Changes the attributes object returned by the window in place, using the short-edges
        // mode.
        v_2.r(window.getAttributes());
    }
}
