/*
 * Holds a constant, a, that the static initializer always sets to 0.
 */
package androidx.activity;

import android.graphics.Color;

public abstract class t_2 {
    public static final int a;

    static {
        a = 0;
        Color.argb(230, 255, 255, 255);
        Color.argb(128, 27, 27, 27);
    }
}
