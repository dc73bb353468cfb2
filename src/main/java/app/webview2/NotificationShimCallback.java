/*
 * Logs the result of a JavaScript evaluation as a "realtime_notifications_shim_install" event,
 * with a null result sent as an empty string and long results cut to 64 characters.
 */
package app.webview2;

import android.webkit.ValueCallback;

import app.util.HashUtil;

import kotlin.text.StringsKt;

public final class NotificationShimCallback implements ValueCallback {
  @Override
  public final void onReceiveValue(Object obj) {
    String str;
    String str2 = (String) obj;
    String str3 = "realtime_notifications_shim_install";
    if (str2 == null) {
      str = "";
    } else {
      str = str2;
    }
    HashUtil.logEvent("result", StringsKt.take(str, 64), str3);
  }
}
