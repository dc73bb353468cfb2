/*
 * EventTracker subclass whose shared instance h is what b0_2 returns when its reflective field
 * lookup fails.
 */
package androidx.activity;

import app.bridge.EventTracker;

import java.lang.reflect.Field;

public final class c0_2 extends EventTracker {
    public static final c0_2 h = new c0_2();

    public c0_2(Field handlerField, Field servedViewField, Field nextServedViewField) {}

    public c0_2() {}
}
