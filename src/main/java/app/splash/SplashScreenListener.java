/*
 * Hierarchy listener on the activity's decor view that reacts the first time a SplashScreenView is
 * added. It computes system window insets for that view's root, then unregisters itself, so later
 * child additions are ignored. Child removals are not handled.
 */
package app.splash;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import androidx.activity.x_2;

import app.crash3.CrashUtils;

import kotlin.jvm.internal.Intrinsics;

public final class SplashScreenListener implements ViewGroup.OnHierarchyChangeListener {
    public final Activity activity;
    public final SplashScreenHandler delegate;

    public SplashScreenListener(SplashScreenHandler delegate, Activity activity) {
        this.delegate = delegate;
        this.activity = activity;
    }

    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewAdded(View parent, View child) {
        // Other children pass through without any work, and the listener stays attached until a
        // splash view arrives.
        if (child instanceof SplashScreenView) {
            SplashScreenView splashScreenView = (SplashScreenView) child;
            SplashScreenHandler splashScreenHandler = this.delegate;
            splashScreenHandler.getClass();
            CrashUtils.checkParameterNotNull(splashScreenView, "child");
            WindowInsets apply = x_2.o().build();
            Intrinsics.checkNotNullExpressionValue(apply, "Builder().build()");
            // The rect spans the full int range on every side, so the inset computation starts
            // from an unbounded area.
            Rect outLocalInsets = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            WindowInsets computeSystemWindowInsets = splashScreenView.getRootView().computeSystemWindowInsets(apply, outLocalInsets);
            if (apply == computeSystemWindowInsets) {
                outLocalInsets.isEmpty();
            }
            // Clearing the listener makes this a one-shot handler: a second SplashScreenView added
            // later would not be seen.
            splashScreenHandler.getClass();
            ((ViewGroup) this.activity.getWindow().getDecorView()).setOnHierarchyChangeListener(null);
        }
    }

    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewRemoved(View parent, View child) {
    }
}
