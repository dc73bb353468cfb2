/*
 * Resolves three private InputMethodManager fields by reflection and bundles them into a c0_2;
 * when any field is absent it yields the shared fallback c0_2.h instead.
 */
package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import kotlin.jvm.functions.Function0;

import java.lang.reflect.Field;

import kotlin.jvm.internal.Lambda;

public final class b0_2 extends Lambda implements Function0 {
    public static final b0_2 b = new b0_2(0);

    @Override
    public final Object invoke() {
        try {
            // Each getDeclaredField call can throw, so the first missing field skips the remaining
            // lookups.
            Field mServedView = InputMethodManager.class.getDeclaredField("mServedView");
            mServedView.setAccessible(true);
            Field mNextServedView = InputMethodManager.class.getDeclaredField("mNextServedView");
            mNextServedView.setAccessible(true);
            Field mH = InputMethodManager.class.getDeclaredField("mH");
            mH.setAccessible(true);
            return new c0_2(mH, mServedView, mNextServedView);
        } catch (NoSuchFieldException e) {
            // Callers get a non-null result either way.
            return c0_2.h;
        }
    }

    public b0_2(int arity) {
        super(arity);
    }
}
