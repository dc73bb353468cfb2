/*
 * Wraps construction of the platform BackEvent and its four getters behind the shared instance a,
 * which c_2 uses to read touch position, progress and swipe edge.
 */
package androidx.activity;

import android.window.BackEvent;

import app.crash3.CrashUtils;

public final class a_2 {
    public static final a_2 a = new a_2();

    /**
     * Arguments pass straight to the BackEvent constructor in the same order.
     */
    public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float b(BackEvent backEvent) {
        // Each getter rejects a null event before reading it.
        CrashUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        CrashUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        CrashUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        CrashUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}
