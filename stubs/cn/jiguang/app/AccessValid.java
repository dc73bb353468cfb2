// Stand-in for the JCore SDK class cn.jiguang.app.AccessValid: the suffix the SDK appends to its
// per-app preference names, here the app key (see AppKeyHelper).
package cn.jiguang.app;

import android.content.Context;

public final class AccessValid {
    private AccessValid() {
    }

    public static String getKeySuffix(Context context) {
        return AppKeyHelper.getAppKey(context);
    }
}
