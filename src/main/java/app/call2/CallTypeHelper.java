/*
 * Decides whether a numeric call type is accepted, using a fixed allow-list in which two entries
 * depend on the running SDK level.
 */
package app.call2;

import android.os.Build;

public final class CallTypeHelper {

    // Types 26 and 27 are accepted only from API 31 on.
    public static boolean isTypeAllowed(int callType) {
        int sdk = Build.VERSION.SDK_INT;
        // Example: type 26 gives false on API 30 and true on API 31, and an unlisted type such as
        // 5 is always false.
        return callType == 3
                || callType == 4
                || callType == 7
                || callType == 8
                || callType == 11
                || callType == 22
                || (callType == 26 && sdk >= 31)
                || (callType == 27 && sdk >= 31);
    }
}
