/*
 * Splash variant whose install only applies the post-splash theme, then watches the activity's
 * decor view for the system splash view. The listener built in the constructor holds this handler
 * and detaches itself once that view appears.
 */
package app.splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

import app.crash3.CrashUtils;

import kotlin.jvm.internal.Intrinsics;

public final class SplashScreenHandler extends SplashScreenBase {
    public final SplashScreenListener listener;

    public SplashScreenHandler(Activity activity) {
        super(activity);
        CrashUtils.checkParameterNotNull(activity, "activity");
        this.listener = new SplashScreenListener(this, activity);
    }

    @Override // app.splash.SplashScreenBase
    public final void install() {
        Resources.Theme theme = this.activity.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "activity.theme");
        // Unlike the base install, this reads none of the splash background, icon or icon-size
        // attributes.
        applyPostSplashTheme(theme, new TypedValue());
        ((ViewGroup) this.activity.getWindow().getDecorView()).setOnHierarchyChangeListener(this.listener);
    }
}
