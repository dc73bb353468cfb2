package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import callbacks.Callback;

import java.lang.reflect.Field;

import collections.LambdaBase;

public final class b0_2 extends LambdaBase implements Callback {
    public static final b0_2 b = new b0_2(0);

    @Override
    public final Object invoke() {
        try {
            Field mServedView = InputMethodManager.class.getDeclaredField("mServedView");
            mServedView.setAccessible(true);
            Field mNextServedView = InputMethodManager.class.getDeclaredField("mNextServedView");
            mNextServedView.setAccessible(true);
            Field mH = InputMethodManager.class.getDeclaredField("mH");
            mH.setAccessible(true);
            return new c0_2(mH, mServedView, mNextServedView);
        } catch (NoSuchFieldException e) {
            return c0_2.h;
        }
    }

    public b0_2(int arity) {
        super(arity);
    }
}
