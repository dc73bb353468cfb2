// Stand-in for the JPush/JCore SDK class cn.jiguang.api.utils.JCollectionAuth (the privacy
// collection consent switch). It records the consent the app gives; JPushInterface.init only
// registers the device once consent is recorded.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    static final String PREFS = "jpush_standin";
    static final String KEY_AUTH = "collection_auth";

    public static void setAuth(Context context, boolean auth) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTH, auth).apply();
    }

    public static boolean getAuth(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTH, false);
    }
}
