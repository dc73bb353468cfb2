/*
 * A value object that pairs an event name with its properties map; WebViewWatchdog builds one and
 * passes it to onReport.
 */
package app.webview;

import java.util.LinkedHashMap;
import java.util.Map;

import app.crash3.CrashUtils;

public final class WebViewResponsivenessEvent {
    public final String event;
    public final Map properties;

    public WebViewResponsivenessEvent(String str, LinkedHashMap linkedHashMap) {
        this.event = str;
        this.properties = linkedHashMap;
    }

    /**
     * Equality compares the event name and the properties map by value, consistent with hashCode.
     * hashCode adds the map's hash to 31 times the event's hash and needs both fields non-null.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WebViewResponsivenessEvent)) {
            return false;
        }
        WebViewResponsivenessEvent webViewResponsivenessEvent = (WebViewResponsivenessEvent) obj;
        return CrashUtils.equalsNullSafe(this.event, webViewResponsivenessEvent.event) && CrashUtils.equalsNullSafe(this.properties, webViewResponsivenessEvent.properties);
    }

    @Override
    public final int hashCode() {
        return this.properties.hashCode() + (this.event.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "WebViewResponsivenessEvent(event=" + this.event + ", properties=" + this.properties + ")";
    }
}
