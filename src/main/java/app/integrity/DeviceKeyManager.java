/*
 * Exposes the device's key pair as a DeviceKey and can replace it. currentDeviceKey obtains the
 * pair through AppSupport.Companion.getOrCreateDeviceKeyPair and derives both DeviceKey fields
 * from the public key's encoded form. rotateKey deletes the keystore entry, then calls
 * currentDeviceKey so that getOrCreateDeviceKeyPair runs without the old entry present.
 */
package app.integrity;

import android.util.Base64;
import app.call.CallUtils;
import app.crash3.CrashUtils;
import com.ralnevan.lite.AppSupport;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public final class DeviceKeyManager {

    public final AppSupport helper;

    public DeviceKeyManager() {
        AppSupport keyHelper = new AppSupport();
        this.helper = keyHelper;
    }

    public final DeviceKey currentDeviceKey()
            throws IOException,
                    InvalidAlgorithmParameterException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException {
        this.helper.getClass();
        // A null encoding fails at the checkNotNull below, before anything is hashed.
        byte[] encoded = AppSupport.Companion.getOrCreateDeviceKeyPair().getPublic().getEncoded();
        CrashUtils.checkNotNull(encoded);
        byte[] sha256 = CallUtils.sha256(encoded);
        String base64 = CallUtils.toBase64(sha256);
        // Flag 2 is Base64.NO_WRAP, so the key string has no line breaks. keyId is
        // CallUtils.toBase64 applied to the SHA-256 digest of the same bytes.
        String encodeToString = Base64.encodeToString(encoded, 2);
        CrashUtils.checkExpressionValueIsNotNull(encodeToString, "encodeToString(...)");
        return new DeviceKey(base64, encodeToString);
    }

    public final void rotateKey()
            throws IOException,
                    InvalidAlgorithmParameterException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException {
        this.helper.getClass();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, here with no parameters, before its aliases
        // can be queried or deleted.
        keyStore.load(null);
        if (keyStore.containsAlias("com.solmerel.isle.device_integrity.es256")) {
            keyStore.deleteEntry("com.solmerel.isle.device_integrity.es256");
        }
        // The alias is checked again after the deletion. If the entry is still present, rotation
        // throws IllegalStateException instead of quietly keeping the old key. The DeviceKey
        // returned by currentDeviceKey is discarded, so a caller that needs the new key must call
        // currentDeviceKey itself.
        if (!keyStore.containsAlias("com.solmerel.isle.device_integrity.es256")) {
            currentDeviceKey();
        } else {
            throw new IllegalStateException("device_key_rotation_failed".toString());
        }
    }
}
