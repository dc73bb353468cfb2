/*
 * Applies splash-screen theme attributes to an activity. install reads the splash background,
 * animated icon and icon size from the current theme, then switches to the post-splash theme if
 * one is declared. A single TypedValue is reused for every lookup.
 */
package app.splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import app.crash3.CrashUtils;

import com.solmerel.isle.R;

public class SplashScreenBase {
    public final Activity activity;

    public SplashScreenBase(Activity activity) {
        CrashUtils.checkParameterNotNull(activity, "activity");
        this.activity = activity;
    }

    public void install() {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = this.activity.getTheme();
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, tv, true);
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, tv, true)) {
            theme.getDrawable(tv.resourceId);
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, tv, true);
        applyPostSplashTheme(theme, tv);
    }

    public final void applyPostSplashTheme(Resources.Theme theme, TypedValue outValue) {
        // A resourceId of 0 means the attribute resolved to no resource, so the theme is left
        // unchanged rather than set to an invalid id.
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, outValue, true) && outValue.resourceId != 0) {
            this.activity.setTheme(outValue.resourceId);
        }
    }
}
