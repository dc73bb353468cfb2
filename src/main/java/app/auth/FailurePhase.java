/*
 * Names the key, cipher or preference step at which a failure happened.
 */
package app.auth;

public enum FailurePhase {
   PREFERENCE_READ,
   KEY_ACCESS,
   KEY_GENERATION,
   CIPHER_CREATE,
   CIPHER_KEY_INIT,
   ENCRYPT,
   DECRYPT,
   PREFERENCE_COMMIT,
   READBACK,
   KEY_DELETE;
}
