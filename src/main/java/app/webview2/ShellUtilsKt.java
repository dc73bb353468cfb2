/*
 * Helpers for the shell around the web content. They apply a system bar appearance to a window,
 * turn CSS colour strings from the page into Android colour ints, and adjust a system bar payload
 * for chat routes. A separate set lists the error causes treated as recoverable.
 */
package app.webview2;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.crash3.CrashUtils;
import app.update.Analytics;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public abstract class ShellUtilsKt {
    /**
     * Only these three exact, case-sensitive cause strings count as recoverable.
     */
    public static final Set recoverableErrors = CrashUtils.toSetOf(new String[]{"renderer_gone", "page_load_timeout", "probe_timeout"});

    /**
     * Makes both bars transparent, then sets icon darkness through the window's insets
     * controller. Contrast enforcement is turned off only from API 29.
     */
    public static final void applySystemBarAppearance(Window window, SystemBarAppearance systemBarAppearance) {
        CrashUtils.checkParameterNotNull(systemBarAppearance, "appearance");
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(systemBarAppearance.useDarkStatusBarIcons);
        controller.setAppearanceLightNavigationBars(systemBarAppearance.useDarkNavigationBarIcons);
    }

    /**
     * Returns an ARGB int, or null when there is no usable colour. That covers null, blank,
     * transparent, malformed and non-integer input.
     */
    public static final Integer parseCssColor(String str) {
        if (str != null && !StringsKt.isBlank(str)) {
            try {
                String obj = StringsKt.trim((CharSequence) str).toString();
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps lowercasing independent of the device language, so prefixes
                // and colour names compare the same everywhere.
                String lowerCase = obj.toLowerCase(locale);
                CrashUtils.checkNotNullValue(lowerCase, "toLowerCase(...)");
                if (StringsKt.startsWith(lowerCase, "#", false)) {
                    // Hex forms go straight to Color.parseColor, which throws
                    // IllegalArgumentException on a bad value; the catch below turns that into
                    // null.
                    return Integer.valueOf(Color.parseColor(lowerCase));
                }
                if (!StringsKt.startsWith(lowerCase, "rgb(", false) && !StringsKt.startsWith(lowerCase, "rgba(", false)) {
                    if (CrashUtils.equalsNullSafe(lowerCase, "transparent")) {
                        return null;
                    }
                    // Any remaining string is tried as a colour name; an unknown name throws and
                    // becomes null.
                    return Integer.valueOf(Color.parseColor(lowerCase));
                }
                // rgb()/rgba(): only the first three components are used, each clamped to 0..255
                String substringAfter$default = StringsKt.substringAfter(lowerCase, "(", lowerCase);
                // Example: rgba(300, 20, 10, 0.5) leaves 300, 20, 10, 0.5 once the parentheses are
                // stripped and splits into four parts. It yields Color.rgb(255, 20, 10), and
                // because the alpha part is ignored the result is opaque.
                List split = StringsKt.split(StringsKt.substringBeforeLast(substringAfter$default, ")", substringAfter$default), new String[]{","}, false, 0);
                if (split.size() < 3) {
                    return null;
                }
                // Each component must be a plain integer; a value such as 12.5 or 50% fails
                // toIntOrNull, and the whole call returns null.
                Integer intOrNull = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) split.get(0)).toString());
                if (intOrNull != null) {
                    int intValue = intOrNull.intValue();
                    Integer intOrNull2 = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) split.get(1)).toString());
                    if (intOrNull2 != null) {
                        int intValue2 = intOrNull2.intValue();
                        Integer intOrNull3 = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) split.get(2)).toString());
                        if (intOrNull3 != null) {
                            int intValue3 = intOrNull3.intValue();
                            return Integer.valueOf(Color.rgb(Analytics.coerceIn(intValue, 0, 255), Analytics.coerceIn(intValue2, 0, 255), Analytics.coerceIn(intValue3, 0, 255)));
                        }
                        return null;
                    }
                    return null;
                }
                return null;
            } catch (IllegalArgumentException unused) {
                return null;
            }
        }
        return null;
    }

    public static final WebSystemBarPayload resolveChatPayload(WebSystemBarPayload webSystemBarPayload, String str) {
        CrashUtils.checkParameterNotNull(webSystemBarPayload, "payload");
        if (str != null) {
            // Matches a single chat id under /app/chats/ or /app/chats/group/. For example,
            // /app/chats/42 and /app/chats/group/7 match, while /app/chats/42/info does not.
            Pattern compile = Pattern.compile("^/app/chats/(group/)?[^/]+$");
            CrashUtils.checkNotNullValue(compile, "compile(...)");
            if (compile.matcher(str).matches()) {
                // Chat screens draw edge-to-edge; derive the icon style from the bar colour when none is given
                ThemeMode themeMode = webSystemBarPayload.statusBarIconStyle;
                if (themeMode == null) {
                    // A luminance of 0.5 or more means a light bar, so DARK is chosen. White (1.0)
                    // therefore gives DARK and black (0.0) gives LIGHT.
                    if (ColorUtils.calculateLuminance(webSystemBarPayload.statusBarColor) >= 0.5d) {
                        themeMode = ThemeMode.DARK;
                    } else {
                        themeMode = ThemeMode.LIGHT;
                    }
                }
                return WebSystemBarPayload.copyWith(webSystemBarPayload, true, themeMode);
            }
        }
        // Off chat routes, or with a null path, a payload whose edge-to-edge flag is already off
        // is returned as the same instance. Otherwise a copy is made with the flag off and null
        // passed as the icon style.
        if (!webSystemBarPayload.floatingChatEdgeToEdge) {
            return webSystemBarPayload;
        }
        return WebSystemBarPayload.copyWith(webSystemBarPayload, false, null);
    }
}
