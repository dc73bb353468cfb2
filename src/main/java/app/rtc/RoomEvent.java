package app.rtc;

/**
 * Base of the room events the RTC client hands to the call session: a remote stream published or
 * unpublished, a remote user gone.
 */
public abstract class RoomEvent {
}
