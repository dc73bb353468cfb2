package app.integrity;

/**
 * The device-binding gate every access token goes through (ClientIntegrityBinder).
 */
public interface SecureStore {

    /** Binds the device key to the session of the given access token. */
    IntegrityResult parse(String accessToken);

    /** Replaces the device key with a fresh one; false when that fails. */
    boolean rotateDeviceKey();
}
