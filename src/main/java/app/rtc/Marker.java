/*
 * Two shared Analytics marker instances, pending and connected, carrying no data.
 */
package app.rtc;

import app.update.Analytics;

public final class Marker extends Analytics {
    public static final Marker pending = new Marker();
    public static final Marker connected = new Marker();
}
