/*
 * Static window and notification helpers: two set the window's display-cutout mode, and one looks
 * up a notification channel group by a fixed id.
 */
package androidx.activity;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.view.WindowManager;

public abstract class v_2 {
    // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    public static void r(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = 1;
    }

    // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    public static void C(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = 3;
    }

    /**
     * Looks up the group by the exact id "JIGUANG_CHANNEL_GROUP", so a group created under any
     * other id is not found.
     */
    public static NotificationChannelGroup c(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannelGroup("JIGUANG_CHANNEL_GROUP");
    }
}
