/*
 * Looks up the PackageInfo of the package that owns the given context, with no extra flags.
 */
package app.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * PackageInfoHelper reads this app's own package info.
 */
public abstract class PackageInfoHelper {
    public static PackageInfo getPackageInfo(Context context, PackageManager pm)
            throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        // PackageInfoFlags requires API 33 or later. A package name the manager does not know
        // throws NameNotFoundException.
        return pm.getPackageInfo(packageName,
                PackageManager.PackageInfoFlags.of(0));
    }
}
