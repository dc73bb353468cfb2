/*
 * Groups an executor field, a lock object, a boolean flag and a list; construction requires a
 * non-null executor argument.
 */
package androidx.activity;

import app.crash3.CrashUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class a0_2 {
    public Executor a;
    public boolean c = false;
    public final Object b = new Object();
    public final ArrayList d = new ArrayList();

    public a0_2(l_2 executor, o_2 onBackInvokedCallback) {
        CrashUtils.checkParameterNotNull(executor, "executor");
    }
}
