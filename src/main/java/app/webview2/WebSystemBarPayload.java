/*
 * Immutable value describing the system bars a page requests: status and navigation bar colors,
 * the floating chat edge-to-edge flag, the status bar icon style and whether the payload is valid.
 * equals() compares all five fields. copyWith() keeps the colors and validity but replaces the
 * flag and the icon style.
 */
package app.webview2;

import app.util.HashUtil;

public final class WebSystemBarPayload {
    public final boolean floatingChatEdgeToEdge;
    public final boolean isValid;
    public final int navigationBarColor;
    public final int statusBarColor;
    public final ThemeMode statusBarIconStyle;

    public WebSystemBarPayload(int i10, int i11, boolean z10, ThemeMode themeMode, boolean z11) {
        this.statusBarColor = i10;
        this.navigationBarColor = i11;
        this.floatingChatEdgeToEdge = z10;
        this.statusBarIconStyle = themeMode;
        this.isValid = z11;
    }

    /**
     * Returns a new instance; the source payload is left unchanged.
     */
    public static WebSystemBarPayload copyWith(WebSystemBarPayload webSystemBarPayload, boolean z10, ThemeMode themeMode) {
        int i10 = webSystemBarPayload.statusBarColor;
        int i11 = webSystemBarPayload.navigationBarColor;
        boolean z11 = webSystemBarPayload.isValid;
        return new WebSystemBarPayload(i10, i11, z10, themeMode, z11);
    }

    /**
     * The icon style is compared by identity, which works because it is a ThemeMode value.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WebSystemBarPayload)) {
            return false;
        }
        WebSystemBarPayload webSystemBarPayload = (WebSystemBarPayload) obj;
        if (this.statusBarColor != webSystemBarPayload.statusBarColor) {
            return false;
        }
        if (this.navigationBarColor != webSystemBarPayload.navigationBarColor) {
            return false;
        }
        if (this.floatingChatEdgeToEdge != webSystemBarPayload.floatingChatEdgeToEdge) {
            return false;
        }
        if (this.statusBarIconStyle != webSystemBarPayload.statusBarIconStyle) {
            return false;
        }
        return this.isValid == webSystemBarPayload.isValid;
    }

    /**
     * Mixes the same five fields that equals() compares, in order, with multiplier 31; a null icon
     * style counts as 0.
     */
    public final int hashCode() {
        int hashCode;
        ThemeMode themeMode = this.statusBarIconStyle;
        int combineBoolean = HashUtil.combineBoolean(this.floatingChatEdgeToEdge, HashUtil.combineInt(this.navigationBarColor, Integer.hashCode(this.statusBarColor) * 31, 31), 31);
        if (themeMode == null) {
            hashCode = 0;
        } else {
            hashCode = themeMode.hashCode();
        }
        return Boolean.hashCode(this.isValid) + ((combineBoolean + hashCode) * 31);
    }

    /**
     * Lists all five fields in declaration order of the constructor parameters.
     */
    public final String toString() {
        return "WebSystemBarPayload(statusBarColor=" + this.statusBarColor + ", navigationBarColor=" + this.navigationBarColor + ", floatingChatEdgeToEdge=" + this.floatingChatEdgeToEdge + ", statusBarIconStyle=" + this.statusBarIconStyle + ", isValid=" + this.isValid + ")";
    }
}
