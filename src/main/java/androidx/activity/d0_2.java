/*
 * Base state read by e0_2: an enabled flag a, set at construction and mutable afterwards, a
 * copy-on-write list b and a settable Function0 c.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class d0_2 {
    public boolean a;

    public final CopyOnWriteArrayList b = new CopyOnWriteArrayList();
    public Function0 c;

    public d0_2(boolean enabled) {
        this.a = enabled;
    }
}
