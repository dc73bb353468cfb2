// Stand-in for the JCore logger cn.jiguang.commons.w.a_2 (R8-renamed): a plain logger over
// android.util.Log.
package cn.jiguang.commons.w;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void a(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
