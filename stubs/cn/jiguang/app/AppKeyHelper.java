// Stand-in for the JCore SDK class cn.jiguang.app.AppKeyHelper: reads the JPush app key from the
// application's <meta-data android:name="JPUSH_APPKEY">; "" when none is declared.
package cn.jiguang.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppKeyHelper {
    private AppKeyHelper() {
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return "";
            }
            Object key = info.metaData.get("JPUSH_APPKEY");
            return key == null ? "" : key.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
