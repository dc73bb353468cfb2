/*
 * Two-valued icon theme; loading the enum also creates one shared NativeBridge instance.
 */
package app.webview2;

import app.nativebridge.NativeBridge;

public enum ThemeMode {
    LIGHT,
    DARK;

    public static final NativeBridge instance = new NativeBridge();
}
