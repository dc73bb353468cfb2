package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Reads which launcher alias is in effect. An alias left at its default state counts as the
 * manifest's android:enabled value. Exactly one enabled alias gives "gongce" or "neice"; none or
 * both give null.
 */
public final class NetworkFailure {

    public static String currentAliasState(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        boolean gongce = isAliasEnabled(packageManager, new ComponentName(packageName, packageName + ".LauncherGongceAlias"));
        boolean neice = isAliasEnabled(packageManager, new ComponentName(packageName, packageName + ".LauncherNeiceAlias"));
        if (gongce && !neice) {
            return "gongce";
        }
        if (neice && !gongce) {
            return "neice";
        }
        return null;
    }

    public static boolean isAliasEnabled(PackageManager packageManager, ComponentName component) {
        // 1 = enabled, 2 = disabled, 0 = the manifest default
        int setting = packageManager.getComponentEnabledSetting(component);
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }
        if (setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return false;
        }
        try {
            ActivityInfo info = packageManager.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
