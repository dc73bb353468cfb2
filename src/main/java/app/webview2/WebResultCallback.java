/*
 * Receives the result of a WebView JavaScript evaluation and acts according to kind. Kind 0 parses
 * the page's system bar settings into a WebSystemBarPayload, adjusts it for the current page path,
 * stores it on the activity and reapplies the bars. Kind 1 runs a callback and ignores the value.
 * Every other kind passes the raw string to a one-argument callback.
 */
package app.webview2;

import android.webkit.ValueCallback;

import app.crash3.CrashUtils;

import com.solmerel.isle.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class WebResultCallback implements ValueCallback {
  public final int kind;
  public final Object target;

  public WebResultCallback(int i10, Object obj) {
    this.kind = i10;
    this.target = obj;
  }

  @Override
  public final void onReceiveValue(Object obj) {
    int i10 = this.kind;
    Object obj2 = this.target;
    switch (i10) {
      case 0:
        MainActivity mainActivity = (MainActivity) obj2;
        String result = (String) obj;
        // The activity's background color is the fallback for both bar colors.
        int i11 = mainActivity.backgroundColor;
        String text;
        // Blank results and the literal "null" are treated as no result.
        if (result != null && !StringsKt.isBlank(result) && !CrashUtils.equalsNullSafe(result, "null")) {
          text = StringsKt.trim((CharSequence) result).toString();
          // A JSON string result arrives quoted and escaped
          if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(StringsKt.getLastIndex(text)) == '"') {
            String inner = text.substring(1, text.length() - 1);
            // For example, a result of "#fff" in quotes becomes #fff; escaped backslashes and
            // quotes are then unescaped, while other escapes stay as they are.
            text = StringsKt.replace(StringsKt.replace(inner, "\\\\", "\\", false), "\\\"", "\"", false);
          }
        } else {
          text = null;
        }
        WebSystemBarPayload webSystemBarPayload;
        parse:
        {
          if (text == null || StringsKt.isBlank(text)) {
            // With no result, both bars take the background color and the payload is marked
            // invalid.
            webSystemBarPayload = new WebSystemBarPayload(i11, i11, false, null, false);
            break parse;
          }
          JSONObject jSONObject;
          try {
            jSONObject = new JSONObject(text);
          } catch (JSONException unused) {
            // Not JSON: the result may be a single color
            Integer parseCssColor3 = ShellUtilsKt.parseCssColor(text);
            if (parseCssColor3 != null) {
              int intValue3 = parseCssColor3.intValue();
              webSystemBarPayload = new WebSystemBarPayload(intValue3, intValue3, false, null, true);
            } else {
              webSystemBarPayload = new WebSystemBarPayload(i11, i11, false, null, false);
            }
            break parse;
          }
          // optString() gives an empty string for a missing key; the navigation color falls back
          // to the status color, which falls back to the background. So a payload with only
          // statusBarColor "#000" colors both bars black.
          Integer parseCssColor = ShellUtilsKt.parseCssColor(jSONObject.optString("statusBarColor"));
          int intValue = parseCssColor != null ? parseCssColor.intValue() : i11;
          Integer parseCssColor2 = ShellUtilsKt.parseCssColor(jSONObject.optString("navigationBarColor"));
          int intValue2 = parseCssColor2 != null ? parseCssColor2.intValue() : intValue;
          boolean z10 = false;
          Object opt = jSONObject.opt("floatingChatEdgeToEdge");
          if (opt != null && !CrashUtils.equalsNullSafe(opt, JSONObject.NULL)) {
            if (!(opt instanceof Boolean)) {
              // A floatingChatEdgeToEdge value that is not a boolean keeps the parsed colors but
              // invalidates the payload.
              webSystemBarPayload = new WebSystemBarPayload(intValue, intValue2, false, null, false);
              break parse;
            }
            z10 = ((Boolean) opt).booleanValue();
          }
          String theme = jSONObject.optString("theme");
          if (StringsKt.isBlank(theme)) {
            theme = null;
          }
          // An icon style derived from the chrome applies only when both theme and chromeStyle are
          // present, and it overrides statusBarIconStyle.
          ThemeMode chromeIconStyle = null;
          if (theme != null) {
            String chromeStyle = jSONObject.optString("chromeStyle");
            if (StringsKt.isBlank(chromeStyle)) {
              chromeStyle = null;
            }
            if (chromeStyle != null) {
              String surfaceTone = jSONObject.optString("chatSurfaceTone");
              if (StringsKt.isBlank(surfaceTone)) {
                surfaceTone = null;
              }
              // Dark surfaces take light icons
              if (CrashUtils.equalsNullSafe(theme, "dark") || CrashUtils.equalsNullSafe(chromeStyle, "floating") && CrashUtils.equalsNullSafe(surfaceTone, "dark")) {
                chromeIconStyle = ThemeMode.LIGHT;
              } else {
                chromeIconStyle = ThemeMode.DARK;
              }
            }
          }
          String iconStyleName = jSONObject.optString("statusBarIconStyle");
          if (StringsKt.isBlank(iconStyleName)) {
            iconStyleName = null;
          }
          ThemeMode requestedIconStyle;
          if (CrashUtils.equalsNullSafe(iconStyleName, "light")) {
            requestedIconStyle = ThemeMode.LIGHT;
          } else if (CrashUtils.equalsNullSafe(iconStyleName, "dark")) {
            requestedIconStyle = ThemeMode.DARK;
          } else {
            requestedIconStyle = null;
          }
          // An unrecognized statusBarIconStyle with no chrome-derived style invalidates the
          // payload.
          if (chromeIconStyle == null && iconStyleName != null && requestedIconStyle == null) {
            webSystemBarPayload = new WebSystemBarPayload(intValue, intValue2, false, null, false);
          } else {
            ThemeMode iconStyle = chromeIconStyle != null ? chromeIconStyle : requestedIconStyle;
            // Edge-to-edge is accepted only together with an icon style.
            if (z10 && iconStyle == null) {
              webSystemBarPayload = new WebSystemBarPayload(intValue, intValue2, false, null, false);
            } else {
              webSystemBarPayload = new WebSystemBarPayload(intValue, intValue2, z10, iconStyle, true);
            }
          }
        }
        String url = MainActivity.currentUrl;
        if (url == null) {
          url = mainActivity.webView.getUrl();
        }
        // The payload is adjusted for the current page path before it is stored.
        mainActivity.systemBarPayload = ShellUtilsKt.resolveChatPayload(webSystemBarPayload, MainActivity.extractUrlPath(url));
        mainActivity.applySystemBars();
        return;
      case 1:
        Function0 callback = (Function0) obj2;
        // Kind 1 only signals that the evaluation finished.
        callback.invoke();
        return;
      default:
        Function1 function1 = (Function1) obj2;
        String str2 = (String) obj;
        function1.invoke(str2);
        return;
    }
  }
}
