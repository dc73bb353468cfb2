package app.rtc;

/**
 * Base of the events the control channel hands to the call session (hello, answered, stt, tts,
 * state, turn_emotion, error, token update, call end, barge-in). RealtimeControlClient.dispatchEvent
 * takes one, and the session tells them apart by type.
 */
public abstract class ActionRef {
}
