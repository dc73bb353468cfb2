/*
 * Immutable value recording whether the status bar and navigation bar icons should be dark.
 * Equality compares exactly those two flags.
 */
package app.webview2;

import app.util.HashUtil;

public final class SystemBarAppearance {
    public final boolean useDarkStatusBarIcons;
    public final boolean useDarkNavigationBarIcons;

    public SystemBarAppearance(boolean useDarkStatusBarIcons, boolean useDarkNavigationBarIcons) {
        this.useDarkStatusBarIcons = useDarkStatusBarIcons;
        this.useDarkNavigationBarIcons = useDarkNavigationBarIcons;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemBarAppearance)) {
            return false;
        }
        SystemBarAppearance systemBarAppearance = (SystemBarAppearance) obj;
        systemBarAppearance.getClass();
        // Status bar icons are compared first; if either flag differs, the objects are unequal.
        if (this.useDarkStatusBarIcons != systemBarAppearance.useDarkStatusBarIcons) {
            return false;
        }
        if (this.useDarkNavigationBarIcons == systemBarAppearance.useDarkNavigationBarIcons) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The seed is built only from constants, so the two flags are the only inputs that vary
        // the hash.
        int combineInt = HashUtil.combineInt(0, Integer.hashCode(0) * 31, 31);
        int combined = HashUtil.combineBoolean(this.useDarkStatusBarIcons, combineInt, 31);
        return Boolean.hashCode(this.useDarkNavigationBarIcons) + combined;
    }

    @Override
    public final String toString() {
        // The class stores no colour fields, so the bar colours in the printed text are the
        // constant 0; applySystemBarAppearance likewise sets both bars to colour 0.
        return "SystemBarAppearance(statusBarColor=0, navigationBarColor=0, useDarkStatusBarIcons=" + this.useDarkStatusBarIcons + ", useDarkNavigationBarIcons=" + this.useDarkNavigationBarIcons + ")";
    }
}
