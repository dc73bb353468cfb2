package app.auth;

/**
 * Common type of raw preference string reads: the string, missing, or stored with another type.
 */
public interface PrefValue {
}
