/*
 * Immutable copy of a platform BackEvent's touch x and y, progress and swipe edge, read once
 * through a_2.
 */
package androidx.activity;

import android.window.BackEvent;

import app.crash3.CrashUtils;

public final class c_2 {
    public final float c;
    public final int d;
    public final float a;
    public final float b;

    public c_2(BackEvent backEvent) {
        // Null events are rejected before any getter runs.
        CrashUtils.checkParameterNotNull(backEvent, "backEvent");
        a_2 backEventCompatHelper = a_2.a;
        this.a = backEventCompatHelper.d(backEvent);
        this.b = backEventCompatHelper.e(backEvent);
        this.c = backEventCompatHelper.b(backEvent);
        this.d = backEventCompatHelper.c(backEvent);
    }

    @Override
    public final String toString() {
        // Yields e.g. BackEventCompat{touchX=1.0, touchY=2.0, progress=0.5, swipeEdge=0}; b_2.c
        // adds the edge and the closing brace.
        StringBuilder sb = new StringBuilder("BackEventCompat{touchX=");
        sb.append(this.a);
        sb.append(", touchY=");
        sb.append(this.b);
        sb.append(", progress=");
        sb.append(this.c);
        sb.append(", swipeEdge=");
        return b_2.c(sb, this.d, '}');
    }
}
