/*
 * Two distinct field-less ActionRef markers, told apart only by identity.
 */
package app.rtc;


public final class SentinelState extends ActionRef {
    public static final SentinelState NONE = new SentinelState();
    public static final SentinelState UNSET = new SentinelState();
}
