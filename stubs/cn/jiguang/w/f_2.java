// Stand-in for the JCore logger cn.jiguang.w.f_2 (R8-renamed): a plain logger over android.util.Log.
package cn.jiguang.w;

import android.util.Log;

public final class f_2 {
    private f_2() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void l(String tag, String msg) {
        Log.w(tag, msg);
    }
}
