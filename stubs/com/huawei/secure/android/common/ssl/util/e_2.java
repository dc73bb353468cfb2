// Stand-in for the Huawei secure-SSL log helper com.huawei.secure.android.common.ssl.util.e_2 (R8-renamed): a plain logger over android.util.Log.
package com.huawei.secure.android.common.ssl.util;

import android.util.Log;

public final class e_2 {
    private e_2() {
    }

    public static void a(String tag, String msg) {
        Log.i(tag, msg);
    }
}
