/*
 * Stores an auth session's tokens in a private SharedPreferences file, with refresh and access
 * tokens encrypted by an AES-GCM key held in the Android keystore under one fixed alias. Each read
 * first resolves a session state, from the in-memory state of AuthSessionCoordinator or else from
 * the persisted "session_state" string, and returns failure types rather than throwing for most
 * problems. Reads capture the coordinator's session id at the start and re-check it before
 * returning a token; a changed id yields LOGIN_HANDOVER_QUARANTINED. Writes go through
 * commitSession, which checks the session id before and after a synchronous commit and reads the
 * state back. If that commit or read-back fails, invalidateKeyState deletes the keystore key so
 * stored ciphertext can no longer be decrypted.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import kotlin.Unit;
import app.webview2.RtcCallbackTask;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import app.crash3.CrashUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class TokenStore {
    /**
     * The four preference keys that getAccessToken reads for the access token: legacy plaintext,
     * ciphertext, IV and expiry.
     */
    public static final List ACCESS_TOKEN_KEYS =
            CrashUtils.listOfArgs(new String[]{"access_token", "access_token_enc", "access_token_iv", "access_expires_at"});

    /**
     * Application context taken from the caller's context, so the store's lifetime is tied to the
     * application rather than to the caller.
     */
    public final Context appContext;
    public final SharedPreferences prefs;

    public TokenStore(Context context) {
        CrashUtils.checkParameterNotNull(context, "context");

        Context applicationContext = context.getApplicationContext();
        CrashUtils.checkExpressionValueIsNotNull(applicationContext, "getApplicationContext(...)");

        // All token fields and "session_state" live in the one "auth_tokens" file opened in
        // MODE_PRIVATE; clearTokenFields and writeSessionState edit this same file.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("auth_tokens", Context.MODE_PRIVATE);
        CrashUtils.checkExpressionValueIsNotNull(prefs, "getSharedPreferences(...)");
        this.prefs = prefs;

        Context applicationContextFromApplicationContext = applicationContext.getApplicationContext();
        CrashUtils.checkExpressionValueIsNotNull(applicationContextFromApplicationContext, "getApplicationContext(...)");
        this.appContext = applicationContextFromApplicationContext;
    }

    /**
     * Resolves the refresh token as present, missing or failed. It needs a usable session state,
     * both "refresh_token" and "refresh_token_iv", a loadable key and a non-blank plaintext. When
     * the state was UNKNOWN, it first records PERSISTED.
     */
    public final StoredTokenState getRefreshToken() {
        Object obj = AuthSessionCoordinator.LOCK;
        // Captured before any reads, so the check just before returning can detect a session that
        // changed while the token was being read and decrypted.
        long sessionId = AuthSessionCoordinator.currentSessionId();
        // A PreferenceFailed here means "session_state" held a non-string value or an unrecognised
        // string, and its reason is returned as the failure.
        PreferenceResult sessionStateResult = getSessionState();
        if (sessionStateResult instanceof ValueState2) {
            PendingNavigation stateValue = ((ValueState2) sessionStateResult).state;
            FailureReason failureReason = mapStateToFailure(stateValue);
            if (failureReason != null) {
                return new Failed2(failureReason);
            }
            // An explicitly cleared session reports Missing2 without touching the token fields,
            // even if ciphertext is still stored.
            PendingNavigation pendingNavigation = PendingNavigation.EXPLICITLY_CLEARED;
            StoredTokenState storedTokenState = Missing2.INSTANCE;
            if (stateValue == pendingNavigation) {
                AuthSessionCoordinator.resetIntegrityState();
                return storedTokenState;
            }
            // readTokenField maps blank strings to MissingState, so a field saved as "" counts as
            // absent in the checks below.
            AuthValueState auth_value_state = readTokenField("refresh_token");
            AuthValueState auth_value_state2 = readTokenField("refresh_token_iv");
            // A non-string value in either field fails at once, even if the other field is
            // readable.
            if ((auth_value_state instanceof InvalidState) || (auth_value_state2 instanceof InvalidState)) {
                return new Failed2(FailureReason.PREFERENCE_TYPE_INVALID);
            }
            String stringValue = auth_value_state instanceof ValueState ? ((ValueState) auth_value_state).value : null;
            String stringValue2 = auth_value_state2 instanceof ValueState ? ((ValueState) auth_value_state2).value : null;
            // Both fields absent is a normal logged-out case unless the state says a token was
            // persisted. For example, state PERSISTED with no fields gives
            // REFRESH_UNEXPECTEDLY_MISSING, while state UNKNOWN with no fields gives Missing2.
            if (stringValue == null && stringValue2 == null) {
                return stateValue == PendingNavigation.PERSISTED ? new Failed2(FailureReason.REFRESH_UNEXPECTEDLY_MISSING) : storedTokenState;
            }
            // Exactly one of ciphertext and IV present cannot be decrypted, so it is reported as
            // incomplete rather than as missing.
            if (stringValue == null || stringValue2 == null) {
                return new Failed2(FailureReason.REFRESH_FIELDS_INCOMPLETE);
            }
            // A key failure passes through unchanged, so its reason (such as KEY_MISSING or
            // KEY_UNRECOVERABLE) becomes the returned failure.
            KeyResult keyResult = loadRefreshKey();
            KeyResult decryptTokenResult;
            if (keyResult instanceof ValueKeyResult) {
                decryptTokenResult = decryptToken(stringValue, stringValue2, (SecretKey) ((ValueKeyResult) keyResult).value);
            } else if (keyResult instanceof FailedKeyResult) {
                decryptTokenResult = keyResult;
            } else {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            if (decryptTokenResult instanceof ValueKeyResult) {
                String refreshToken = (String) ((ValueKeyResult) decryptTokenResult).value;
                // Decryption can succeed and still give an empty or whitespace-only string, which
                // is rejected as if the ciphertext were bad.
                if (StringsKt.isBlank(refreshToken)) {
                    return new Failed2(FailureReason.CIPHERTEXT_INVALID);
                }
                // A token that decrypts while the state is UNKNOWN gets its state recorded as
                // PERSISTED under the coordinator lock before it is returned. A superseded write
                // means another session took over, and a failed write returns its own reason. Any
                // other outcome, including a stored write, continues to the session check.
                if (stateValue == PendingNavigation.UNKNOWN) {
                    PendingNavigation persisted = PendingNavigation.PERSISTED;
                    FetchOutcome commitResult = (FetchOutcome) AuthSessionCoordinator.withLock(new DispatchTask(this, persisted, sessionId, 2));
                    if (!CrashUtils.equalsNullSafe(commitResult, StoredWriteOutcome.INSTANCE)) {
                        if (CrashUtils.equalsNullSafe(commitResult, SupersededWriteOutcome.INSTANCE)) {
                            return new Failed2(FailureReason.LOGIN_HANDOVER_QUARANTINED);
                        }
                        if (commitResult instanceof FailedWriteOutcome) {
                            return new Failed2(((FailedWriteOutcome) commitResult).reason);
                        }
                    }
                }
                // Compares against the id captured on entry; a login handover during the read
                // quarantines the token instead of returning it.
                if (!AuthSessionCoordinator.isCurrentSession(sessionId)) {
                    return new Failed2(FailureReason.LOGIN_HANDOVER_QUARANTINED);
                }
                return new PresentTokenState(refreshToken);
            }
            if (!(decryptTokenResult instanceof FailedKeyResult)) {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            return new Failed2(((FailedKeyResult) decryptTokenResult).reason);
        }
        if (sessionStateResult instanceof PreferenceFailed) {
            return new Failed2(((PreferenceFailed) sessionStateResult).reason);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Gives priority to the in-memory coordinator state. Ordinal 0 there means no in-memory
     * override, and only then is the persisted "session_state" string consulted. Persisted ordinal
     * 2 also resets integrity state, and ordinals 3 to 5 also run SUSPEND_SESSION.
     */
    public final PreferenceResult getSessionState() {
        PendingNavigation pendingNavigation;
        // The coordinator state is read under its lock, but the preference read and the side
        // effects below run after the lock is released.
        synchronized (AuthSessionCoordinator.LOCK) {
            int i = AuthSessionCoordinator.state.ordinal();
            if (i == 0) {
                pendingNavigation = null;
            } else if (i == 1) {
                pendingNavigation = PendingNavigation.LOGIN_WRITE_PENDING;
            } else if (i == 2) {
                pendingNavigation = PendingNavigation.STORAGE_SUSPENDED;
            } else if (i == 3) {
                pendingNavigation = PendingNavigation.EXPLICITLY_CLEARED;
            } else {
                throw new kotlin.NoWhenBranchMatchedException();
            }
        }
        // Any in-memory state from ordinal 1 to 3 is returned directly and nothing is read from
        // preferences.
        if (pendingNavigation != null) {
            return new ValueState2(pendingNavigation);
        }
        // A non-string "session_state" becomes PreferenceFailed, while an absent one falls through
        // as null and later becomes UNKNOWN.
        PrefValue persistedState = readPref("session_state");

        String persisted;
        if (persistedState instanceof Value) {
            persisted = ((Value) persistedState).value;
        } else {
            if (!CrashUtils.equalsNullSafe(persistedState, Missing.INSTANCE)) {
                if (!CrashUtils.equalsNullSafe(persistedState, PrefInvalid.INSTANCE)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                return new PreferenceFailed();
            }
            persisted = null;
        }

        PendingNavigation persistedEnum;
        // Matches the stored string against each constant's value field by a linear scan; the
        // first equal value wins.
        if (persisted != null) {
            java.util.Iterator it = java.util.Arrays.asList(PendingNavigation.values()).iterator();
            persistedEnum = null;
            while (it.hasNext()) {
                Object next = it.next();
                if (CrashUtils.equalsNullSafe(((PendingNavigation) next).value, persisted)) {
                    persistedEnum = (PendingNavigation) next;
                    break;
                }
            }
            // A string that matches no constant is treated as corrupt state, not as UNKNOWN.
            if (persistedEnum == null) {
                return new PreferenceFailed();
            }
        } else {
            // No persisted state at all, as on a first read or after the preferences were wiped,
            // maps to UNKNOWN.
            persistedEnum = PendingNavigation.UNKNOWN;
        }

        // These side effects run on every call that resolves a persisted state, so repeated reads
        // repeat the reset or the suspend notification.
        int i = persistedEnum.ordinal();
        if (i == 2) {
            Object obj = AuthSessionCoordinator.LOCK;
            AuthSessionCoordinator.resetIntegrityState();
        } else if (i == 3 || i == 4 || i == 5) {
            Object obj2 = AuthSessionCoordinator.LOCK;
            AuthSessionCoordinator.runAndNotify(SessionAction.SUSPEND_SESSION);
        }
        return new ValueState2(persistedEnum);
    }

    /**
     * Narrows a raw preference to three cases for the token readers: present and non-blank, absent
     * or blank, or stored with a non-string type.
     */
    public final AuthValueState readTokenField(String key) {
        PrefValue prefValue = readPref(key);
        if (prefValue instanceof Value) {
            String stringValue = ((Value) prefValue).value;
            // Blank covers "" and whitespace-only strings; both are reported as MissingState, not
            // as a value.
            return StringsKt.isBlank(stringValue) ? MissingState.INSTANCE : new ValueState(stringValue);
        }
        if (CrashUtils.equalsNullSafe(prefValue, Missing.INSTANCE)) {
            return MissingState.INSTANCE;
        }
        if (CrashUtils.equalsNullSafe(prefValue, PrefInvalid.INSTANCE)) {
            return InvalidState.INSTANCE;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * SharedPreferences.getString throws ClassCastException when the key holds a non-string type.
     * That is reported as PrefInvalid so callers can tell it apart from an absent key.
     */
    public final PrefValue readPref(String key) {
        try {
            String stringValue = this.prefs.getString(key, null);
            return stringValue == null ? Missing.INSTANCE : new Value(stringValue);
        } catch (ClassCastException e) {
            return PrefInvalid.INSTANCE;
        }
    }

    /**
     * Returns the access token only if it is readable and its expiry is later than now plus
     * refreshSkewSeconds. An expired or soon-expiring token gives MissingOrExpiredState, the same
     * result as having no token.
     */
    public final TokenStatus getAccessToken(Instant now, long refreshSkewSeconds) {
        CrashUtils.checkParameterNotNull(now, "now");

        Object lockObj = AuthSessionCoordinator.LOCK;
        // Captured first, so the final session check can detect a change that happened during the
        // read.
        long sessionId = AuthSessionCoordinator.currentSessionId();

        PreferenceResult accessTokenResult = getSessionState();
        if (accessTokenResult instanceof ValueState2) {
            PendingNavigation stateValue = ((ValueState2) accessTokenResult).state;
            FailureReason failureReason = mapStateToFailure(stateValue);
            if (failureReason != null) {
                return new FailedState(failureReason);
            }
            PendingNavigation pendingNavigation = PendingNavigation.EXPLICITLY_CLEARED;
            TokenStatus tokenStatus = MissingOrExpiredState.INSTANCE;
            if (stateValue == pendingNavigation) {
                AuthSessionCoordinator.resetIntegrityState();
                return tokenStatus;
            }
            // All four access fields are read before validation, so a non-string value in any one
            // of them fails the whole read.
            AuthValueState auth_value_state = readTokenField("access_token_enc");
            AuthValueState auth_value_state2 = readTokenField("access_token_iv");
            AuthValueState auth_value_state3 = readTokenField("access_token");
            AuthValueState auth_value_state4 = readTokenField("access_expires_at");
            Iterable fields = (Iterable) CrashUtils.listOfArgs(new AuthValueState[]{auth_value_state, auth_value_state2, auth_value_state3, auth_value_state4});
            // Scans the four states in order and stops at the first InvalidState.
            if (!(fields instanceof Collection) || !((Collection) fields).isEmpty()) {
                for (AuthValueState field : (Iterable<AuthValueState>) fields) {
                    if (field instanceof InvalidState) {
                        return new FailedState(FailureReason.PREFERENCE_TYPE_INVALID);
                    }
                }
            }
            String accCipherText = auth_value_state instanceof ValueState ? ((ValueState) auth_value_state).value : null;
            String ivText = auth_value_state2 instanceof ValueState ? ((ValueState) auth_value_state2).value : null;
            String legacyText = auth_value_state3 instanceof ValueState ? ((ValueState) auth_value_state3).value : null;
            String expiresAtText = auth_value_state4 instanceof ValueState ? ((ValueState) auth_value_state4).value : null;
            // The XOR is 1 when exactly one of ciphertext and IV is absent. For example,
            // ciphertext present and IV absent gives 0 ^ 1 = 1 and fails as incomplete, while both
            // present or both absent gives 0.
            int ciphertextMismatch = (accCipherText == null ? 1 : 0) ^ (ivText == null ? 1 : 0);
            FailureReason reason = FailureReason.ACCESS_FIELDS_INCOMPLETE;
            if (ciphertextMismatch != 0) {
                return new FailedState(reason);
            }
            // With no token in either form, a leftover expiry alone is inconsistent and fails as
            // incomplete; with no expiry either, the result is a plain missing token.
            if (accCipherText == null && legacyText == null) {
                return expiresAtText != null ? new FailedState(reason) : tokenStatus;
            }
            // A token without an expiry cannot be checked for freshness, so it is rejected as
            // incomplete.
            if (expiresAtText == null) {
                return new FailedState(reason);
            }
            String accessToken;
            // This branch runs only when ciphertext and IV are both absent, and then legacyText is
            // non-null because of the check above. When both the encrypted and legacy forms exist,
            // the encrypted one is used.
            if (accCipherText == null || ivText == null) {
                if (legacyText == null) {
                    throw new IllegalArgumentException("Required value was null.".toString());
                }
                accessToken = legacyText;
            } else {
                // The access token is decrypted with the same keystore key as the refresh token,
                // so deleting or replacing that key makes both unreadable.
                KeyResult keyResult = loadRefreshKey();
                KeyResult decryptedResult;
                if (keyResult instanceof ValueKeyResult) {
                    decryptedResult = decryptToken(accCipherText, ivText, (SecretKey) ((ValueKeyResult) keyResult).value);
                } else if (keyResult instanceof FailedKeyResult) {
                    decryptedResult = keyResult;
                } else {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                if (decryptedResult instanceof ValueKeyResult) {
                    accessToken = (String) ((ValueKeyResult) decryptedResult).value;
                } else {
                    if (!(decryptedResult instanceof FailedKeyResult)) {
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                    return new FailedState(((FailedKeyResult) decryptedResult).reason);
                }
            }

            java.time.Instant expiresAt;
            try {
                // An expiry that cannot be parsed counts as an incomplete field set, not as an
                // expired token.
                expiresAt = CrashUtils.parseInstant(expiresAtText);
            } catch (DateTimeException e) {
                return new FailedState(reason);
            }

            // Example: now 12:00:00 with a skew of 60 seconds gives a threshold of 12:01:00. An
            // expiry of 12:00:30 is not after it, so the result is MissingOrExpiredState. An
            // expiry of 12:05:00 is after it, so the token is returned if the session is
            // unchanged.
            if (expiresAt.isAfter(now.plusSeconds(refreshSkewSeconds))) {
                Object lock = AuthSessionCoordinator.LOCK;
                if (!AuthSessionCoordinator.isCurrentSession(sessionId)) {
                    return new FailedState(FailureReason.LOGIN_HANDOVER_QUARANTINED);
                }
                return new PresentState(accessToken, expiresAt);
            }
            return tokenStatus;
        }
        if (accessTokenResult instanceof PreferenceFailed) {
            return new FailedState(((PreferenceFailed) accessTokenResult).reason);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Deletes the refresh key, removes all six token fields with a synchronous commit, then
     * creates a fresh key and encrypts newRefreshToken with it. The encrypted value and new key
     * are returned in StoredValue with currentFailureReason, and nothing new is written to
     * preferences. Every key or encryption failure is reported as KEY_REPAIR_FAILED.
     */
    public final StoreResult rotateRefreshToken(FailureReason currentFailureReason, String newRefreshToken) {
        // Deleting an alias that does not exist still counts as success, so a missing key does not
        // block rotation.
        KeyResult deleteResult = deleteRefreshKey();
        if (!(deleteResult instanceof ValueKeyResult) && (deleteResult instanceof FailedKeyResult)) {
            return new Failed(FailureReason.KEY_REPAIR_FAILED);
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        CrashUtils.checkExpressionValueIsNotNull(editor, "edit(...)");
        // Clearing the fields before the new key is created means a failure later on leaves no
        // ciphertext tied to a key that no longer exists.
        SharedPreferences.Editor clearedEditor = clearTokenFields(editor);
        // commit() writes synchronously and reports failure, so a failed disk write stops rotation
        // before a new key is generated.
        if (!clearedEditor.commit()) {
            return new Failed(FailureReason.PREFERENCES_COMMIT_FAILED);
        }

        // If key creation or encryption fails at this point, the old key is already deleted and
        // the token fields are already cleared.
        KeyResult createResult = createRefreshKey();
        if (createResult instanceof ValueKeyResult) {
            KeyResult encryptResult = encryptToken(newRefreshToken, (SecretKey) ((ValueKeyResult) createResult).value);
            if (encryptResult instanceof ValueKeyResult) {
                // The EncryptedValue holds Base64 ciphertext, Base64 IV and the key that produced
                // them.
                return new StoredValue((EncryptedValue) ((ValueKeyResult) encryptResult).value, currentFailureReason);
            }
            if (encryptResult instanceof FailedKeyResult) {
                return new Failed(FailureReason.KEY_REPAIR_FAILED);
            }
            throw new kotlin.NoWhenBranchMatchedException();
        }
        if (createResult instanceof FailedKeyResult) {
            return new Failed(FailureReason.KEY_REPAIR_FAILED);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Generates a 256-bit AES key under the fixed alias, restricted to GCM with no padding and to
     * encryption and decryption. Every failure at any of the three steps maps to KEY_REPAIR_FAILED
     * in the KEY_GENERATION phase.
     */
    public static KeyResult createRefreshKey() {
        FailurePhase phase = FailurePhase.KEY_GENERATION;
        FailureReason reason = FailureReason.KEY_REPAIR_FAILED;

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(reason, phase);
        } catch (ProviderException e) {
            return new FailedKeyResult(reason, phase);
        }
        // Purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT (1 | 2), which is what encryptToken and
        // decryptToken need from the one key.
        KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder("com.solmerel.isle.refresh_token", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build();
        CrashUtils.checkExpressionValueIsNotNull(parameterSpec, "build(...)");
        try {
            keyGenerator.init(parameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            return new FailedKeyResult(reason, phase);
        } catch (ProviderException e) {
            return new FailedKeyResult(reason, phase);
        }
        try {
            return new ValueKeyResult(keyGenerator.generateKey());
        } catch (ProviderException e) {
            return new FailedKeyResult(reason, phase);
        }
    }

    /**
     * Decodes the NO_WRAP Base64 ciphertext and IV, then runs AES-GCM in decrypt mode with a
     * 128-bit tag. Bad input maps to CIPHERTEXT_INVALID, and key problems map to KEY_INVALIDATED
     * or CIPHER_KEY_INIT_FAILED, each with its phase. The plaintext is returned as a UTF-8 string.
     */
    public static KeyResult decryptToken(String base64Ciphertext, String base64Iv, SecretKey key) {
        FailureReason reason = FailureReason.CIPHERTEXT_INVALID;
        FailurePhase decryptPhase = FailurePhase.DECRYPT;

        byte[] ciphertext;
        byte[] iv;
        try {
            // Flag 2 is Base64.NO_WRAP, matching encryptToken. Malformed Base64 throws
            // IllegalArgumentException and is reported as invalid ciphertext.
            ciphertext = Base64.decode(base64Ciphertext, 2);
            CrashUtils.checkExpressionValueIsNotNull(ciphertext, "decode(...)");
            iv = Base64.decode(base64Iv, 2);
            CrashUtils.checkExpressionValueIsNotNull(iv, "decode(...)");
        } catch (IllegalArgumentException e) {
            return new FailedKeyResult(reason, decryptPhase);
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(reason, FailurePhase.CIPHER_CREATE);
        } catch (ProviderException e) {
            return new FailedKeyResult(reason, FailurePhase.CIPHER_CREATE);
        }

        try {
            // Mode 2 is Cipher.DECRYPT_MODE. The tag length of 128 bits must equal the one used at
            // encryption, which is the provider default when encryptToken passes no parameters.
            cipher.init(2, key, new GCMParameterSpec(128, iv));
        } catch (KeyPermanentlyInvalidatedException e) {
            // KeyPermanentlyInvalidatedException extends InvalidKeyException, so its handler must
            // come first or the key would be reported as a generic init failure.
            return new FailedKeyResult(FailureReason.KEY_INVALIDATED, FailurePhase.CIPHER_KEY_INIT);
        } catch (InvalidKeyException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        } catch (InvalidAlgorithmParameterException e) {
            // A malformed IV is rejected during init, and that is attributed to the stored data
            // rather than to the key.
            return new FailedKeyResult(FailureReason.CIPHERTEXT_INVALID, FailurePhase.CIPHER_KEY_INIT);
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        } catch (ProviderException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        }

        try {
            // A wrong key, a changed IV or altered ciphertext fails GCM tag verification with
            // AEADBadTagException, a GeneralSecurityException, and so maps to CIPHERTEXT_INVALID.
            byte[] plaintext = cipher.doFinal(ciphertext);
            CrashUtils.checkExpressionValueIsNotNull(plaintext, "doFinal(...)");
            String decoded = new String(plaintext, Charsets.UTF_8);
            return new ValueKeyResult(decoded);
        } catch (GeneralSecurityException | ProviderException e) {
            return new FailedKeyResult(FailureReason.CIPHERTEXT_INVALID, FailurePhase.DECRYPT);
        }
    }

    /**
     * Loads the Android keystore and removes the fixed alias if it exists. An absent alias still
     * returns success (Unit), so the call can be repeated safely. Load failures map to
     * KEY_ACCESS_FAILED and delete failures map to KEY_INVALIDATION_FAILED.
     */
    public static KeyResult deleteRefreshKey() {
        FailureReason reason = FailureReason.KEY_INVALIDATION_FAILED;
        FailureReason accessFailed = FailureReason.KEY_ACCESS_FAILED;
        FailurePhase deletePhase = FailurePhase.KEY_DELETE;

        KeyStore keyStore;
        try {
            // lets the compiler accept the UnrecoverableKeyException handler below
            if (false) {
                throw (UnrecoverableKeyException) null;
            }
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (UnrecoverableKeyException e) {
            return new FailedKeyResult(FailureReason.KEY_UNRECOVERABLE, deletePhase);
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(accessFailed, deletePhase);
        } catch (IOException e) {
            return new FailedKeyResult(accessFailed, deletePhase);
        } catch (ProviderException e) {
            return new FailedKeyResult(accessFailed, deletePhase);
        }

        try {
            // Checking containsAlias first keeps the missing-key case on the success path.
            if (keyStore.containsAlias("com.solmerel.isle.refresh_token")) {
                keyStore.deleteEntry("com.solmerel.isle.refresh_token");
            }
            return new ValueKeyResult(Unit.INSTANCE);
        } catch (KeyStoreException | ProviderException e) {
            return new FailedKeyResult(reason, deletePhase);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of plaintext with AES-GCM and returns the Base64 ciphertext, with
     * the GCM tag appended, together with the IV and the key.
     */
    public static KeyResult encryptToken(String plaintext, SecretKey key) {
        FailurePhase encryptPhase = FailurePhase.ENCRYPT;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(FailureReason.ENCRYPT_FAILED, FailurePhase.CIPHER_CREATE);
        } catch (ProviderException e) {
            return new FailedKeyResult(FailureReason.ENCRYPT_FAILED, FailurePhase.CIPHER_CREATE);
        }

        try {
            // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the provider generates a fresh
            // one for each call, and it is read back through getIV below.
            cipher.init(1, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            return new FailedKeyResult(FailureReason.KEY_INVALIDATED, FailurePhase.CIPHER_KEY_INIT);
        } catch (InvalidKeyException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        } catch (ProviderException e) {
            return new FailedKeyResult(FailureReason.CIPHER_KEY_INIT_FAILED, FailurePhase.CIPHER_KEY_INIT);
        }

        byte[] ciphertext;
        try {
            byte[] plaintextBytes = plaintext.getBytes(Charsets.UTF_8);
            CrashUtils.checkExpressionValueIsNotNull(plaintextBytes, "getBytes(...)");
            ciphertext = cipher.doFinal(plaintextBytes);
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(FailureReason.ENCRYPT_FAILED, encryptPhase);
        } catch (ProviderException e2) {
            return new FailedKeyResult(FailureReason.ENCRYPT_FAILED, encryptPhase);
        }

        String base64Ciphertext = Base64.encodeToString(ciphertext, 2);
        CrashUtils.checkExpressionValueIsNotNull(base64Ciphertext, "encodeToString(...)");
        // The IV must be stored next to the ciphertext because decryptToken needs the same bytes.
        // Both use NO_WRAP so they decode symmetrically.
        String base64Iv = Base64.encodeToString(cipher.getIV(), 2);
        CrashUtils.checkExpressionValueIsNotNull(base64Iv, "encodeToString(...)");

        EncryptedValue encryptedValue = new EncryptedValue(base64Ciphertext, base64Iv, key);
        return new ValueKeyResult(encryptedValue);
    }

    /**
     * Fetches the refresh key from the Android keystore with no password. Missing, non-secret,
     * unrecoverable or unreachable keys become distinct failures in the KEY_ACCESS phase, and
     * KeyStoreException is the one error here that escapes as an exception.
     */
    public static KeyResult loadRefreshKey() {
        FailureReason unrecoverable = FailureReason.KEY_UNRECOVERABLE;
        FailureReason accessFailed = FailureReason.KEY_ACCESS_FAILED;
        FailurePhase keyAccess = FailurePhase.KEY_ACCESS;

        KeyStore keyStore;
        try {
            // lets the compiler accept the UnrecoverableKeyException handler below
            if (false) {
                throw (UnrecoverableKeyException) null;
            }
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (UnrecoverableKeyException e) {
            return new FailedKeyResult(unrecoverable, keyAccess);
        } catch (GeneralSecurityException e) {
            return new FailedKeyResult(accessFailed, keyAccess);
        } catch (IOException e) {
            return new FailedKeyResult(accessFailed, keyAccess);
        } catch (ProviderException e) {
            return new FailedKeyResult(accessFailed, keyAccess);
        }

        try {
            // getKey returns null when the alias has no entry, so that case is handled separately
            // from thrown errors.
            Key key = keyStore.getKey("com.solmerel.isle.refresh_token", null);
            if (key == null) {
                return new FailedKeyResult(FailureReason.KEY_MISSING, keyAccess);
            }
            SecretKey secretKey = null;
            if (key instanceof SecretKey) {
                secretKey = (SecretKey) key;
            }
            // An entry that exists but is not a SecretKey cannot be used for AES-GCM and is
            // reported as an access failure.
            if (secretKey == null) {
                return new FailedKeyResult(accessFailed, keyAccess);
            }
            return new ValueKeyResult(secretKey);
        } catch (UnrecoverableKeyException e) {
            return new FailedKeyResult(unrecoverable, keyAccess);
        } catch (NoSuchAlgorithmException | ProviderException e) {
            return new FailedKeyResult(accessFailed, keyAccess);
        } catch (KeyStoreException e) {
            // not mapped to a result; propagates to the caller unchecked
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs an RtcCallbackTask for this session id under the coordinator lock and pairs its
     * AccessResult with the given reason.
     */
    public final InvalidLegacyResult createWriteFailure(long sessionId, FailureReason reason) {
        AccessResult accessResult = (AccessResult) AuthSessionCoordinator.withLock(new RtcCallbackTask(Long.valueOf(sessionId), 4, this));
        return new InvalidLegacyResult(reason, accessResult);
    }

    /**
     * Commits a staged "session_state" edit only while sessionId is still current, then confirms
     * the write by reading it back. The result is Stored only if the read-back string equals
     * navigation.value. A failed commit or a mismatch goes through invalidateKeyState.
     */
    public final FetchOutcome commitSession(SharedPreferences.Editor editor, PendingNavigation navigation, long sessionId, boolean reset) {
        // When the session has already changed, the editor is never committed and nothing in it
        // reaches disk.
        if (!matchesEpoch(sessionId)) {
            return SupersededWriteOutcome.INSTANCE;
        }

        // The RESET_STATE notification comes before the commit, so the coordinator's in-memory
        // state is reset even if the commit then fails.
        if (reset) {
            Object lockObj = AuthSessionCoordinator.LOCK;
            AuthSessionCoordinator.runAndNotify(SessionAction.RESET_STATE);
        }

        // A failed synchronous commit leaves the on-disk state unknown, so the key is deleted to
        // keep old ciphertext from being read under an old state.
        if (!editor.commit()) {
            return invalidateKeyState();
        }

        // Checked again after the commit because the session can change while the write is in
        // progress; the write stays on disk but is reported as superseded.
        if (!matchesEpoch(sessionId)) {
            return SupersededWriteOutcome.INSTANCE;
        }

        // A non-string read-back is treated as null, so it never equals navigation.value and
        // always leads to invalidation.
        PrefValue persisted = readPref("session_state");
        String persistedState;
        if (persisted instanceof Value) {
            persistedState = ((Value) persisted).value;
        } else {
            if (!CrashUtils.equalsNullSafe(persisted, Missing.INSTANCE) && !CrashUtils.equalsNullSafe(persisted, PrefInvalid.INSTANCE)) {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            persistedState = null;
        }

        // Example: writing PERSISTED succeeds when the read-back equals PERSISTED's value. If the
        // read-back differs or is absent, the result is the invalidation outcome instead.
        return CrashUtils.equalsNullSafe(persistedState, navigation.value)
            ? StoredWriteOutcome.INSTANCE
            : invalidateKeyState();
    }

    /**
     * Resets the coordinator state and deletes the refresh key. It reports
     * SESSION_STATE_COMMIT_FAILED when the key was removed and KEY_INVALIDATION_FAILED when it
     * could not be removed.
     */
    public static FailedWriteOutcome invalidateKeyState() {
        Object lock = AuthSessionCoordinator.LOCK;
        AuthSessionCoordinator.runAndNotify(SessionAction.RESET_STATE);

        // After a successful delete, loadRefreshKey gives KEY_MISSING, so any stored refresh or
        // access ciphertext becomes unreadable.
        KeyResult deleteResult = deleteRefreshKey();
        if (deleteResult instanceof ValueKeyResult) {
            return new FailedWriteOutcome(FailureReason.SESSION_STATE_COMMIT_FAILED);
        }
        if (deleteResult instanceof FailedKeyResult) {
            return new FailedWriteOutcome(FailureReason.KEY_INVALIDATION_FAILED);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Stages only the "session_state" string on a new editor; the session checks, the commit and
     * the read-back all happen in commitSession.
     */
    public final FetchOutcome writeSessionState(PendingNavigation state, long sessionId, boolean reset) {
        SharedPreferences.Editor editor = this.prefs.edit().putString("session_state", state.value);
        CrashUtils.checkNotNull(editor);
        return commitSession(editor, state, sessionId, reset);
    }

    /**
     * Maps a session state to the failure that blocks token reads, or null when reads may go
     * ahead. Ordinals 0 to 2 allow reads, 3 and 4 are quarantined, and 5 suspends the session.
     */
    public static FailureReason mapStateToFailure(PendingNavigation state) {
        int i = state.ordinal();
        if (i == 0 || i == 1 || i == 2) {
            return null;
        }
        if (i == 3 || i == 4) {
            return FailureReason.LOGIN_HANDOVER_QUARANTINED;
        }
        if (i != 5) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        // This runs the suspend notification as a side effect of the mapping; for a persisted
        // state, getSessionState has already run it once in the same read.
        Object lock = AuthSessionCoordinator.LOCK;
        AuthSessionCoordinator.runAndNotify(SessionAction.SUSPEND_SESSION);
        return FailureReason.STORAGE_SUSPENDED;
    }

    /**
     * Collapses getRefreshToken's result to a three-way presence, dropping the failure reason; it
     * has the same side effects as getRefreshToken, including the possible PERSISTED write.
     */
    public final TokenPresence mapRefreshToken() {
        StoredTokenState s = getRefreshToken();
        if (s instanceof PresentTokenState) {
            return TokenPresence.PRESENT;
        }
        if (CrashUtils.equalsNullSafe(s, Missing2.INSTANCE)) {
            return TokenPresence.MISSING;
        }
        if (s instanceof Failed2) {
            return TokenPresence.FAILED;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * True only while no newer session has started since epochId was captured.
     */
    public static boolean matchesEpoch(long epochId) {
        Object obj = AuthSessionCoordinator.LOCK;
        return AuthSessionCoordinator.currentSessionId() == epochId;
    }

    /**
     * Records LOGIN_WRITE_FAILED with reset set, for the given session. The caller's reason is
     * kept only when that write is stored; a failed write replaces it with the write's own reason.
     */
    public static final RefreshResult mapLoginResult(TokenStore tokenStore, long sessionId, FailureReason reason) {
        // With reset true, RESET_STATE is sent before the commit even when the write later fails.
        FetchOutcome commitOutcome = tokenStore.writeSessionState(PendingNavigation.LOGIN_WRITE_FAILED, sessionId, true);
        if (CrashUtils.equalsNullSafe(commitOutcome, StoredWriteOutcome.INSTANCE)) {
            return new FailedResult(reason);
        }
        if (CrashUtils.equalsNullSafe(commitOutcome, SupersededWriteOutcome.INSTANCE)) {
            return SupersededRefreshResult.INSTANCE;
        }
        // A failed write here has also run invalidateKeyState, so the refresh key may already be
        // deleted.
        if (commitOutcome instanceof FailedWriteOutcome) {
            return new FailedResult(((FailedWriteOutcome) commitOutcome).reason);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * True for ordinals 3 through 7 inclusive and false for all others.
     */
    public static boolean isTerminalFailure(FailureReason reason) {
        int ordinal = reason.ordinal();
        return ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 6 || ordinal == 7;
    }

    /**
     * Checks whether candidateToken equals the stored refresh token decrypted with the given key.
     * It reads raw preferences and not the session coordinator, so it is true only when
     * "session_state" is exactly "persisted" and both fields are stored as strings.
     */
    public static final boolean matchesRefreshToken(TokenStore tokenStore, String candidateToken, SecretKey key) {
        PrefValue stateValue = tokenStore.readPref("session_state");
        PrefInvalid invalid = PrefInvalid.INSTANCE;
        Missing missing = Missing.INSTANCE;

        if (stateValue instanceof Value) {
            // Compared against the raw string rather than a parsed state, so a stored value with
            // any other spelling counts as not matching.
            if (!CrashUtils.equalsNullSafe(((Value) stateValue).value, "persisted")) {
                return false;
            }
            PrefValue tokenValue = tokenStore.readPref("refresh_token");
            if (tokenValue instanceof Value) {
                PrefValue ivValue = tokenStore.readPref("refresh_token_iv");
                if (ivValue instanceof Value) {
                    // Any decryption failure gives null here, which never equals a non-null
                    // candidate. Blank fields are passed through because readPref does not filter
                    // them.
                    KeyResult decryptResult = decryptToken(((Value) tokenValue).value, ((Value) ivValue).value, key);
                    String decryptedValue = decryptResult instanceof ValueKeyResult ? (String) ((ValueKeyResult) decryptResult).value : null;
                    return CrashUtils.equalsNullSafe(decryptedValue, candidateToken);
                }
                if (!CrashUtils.equalsNullSafe(ivValue, missing) && !CrashUtils.equalsNullSafe(ivValue, invalid)) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                return false;
            }
            if (!CrashUtils.equalsNullSafe(tokenValue, missing) && !CrashUtils.equalsNullSafe(tokenValue, invalid)) {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            return false;
        }
        if (CrashUtils.equalsNullSafe(stateValue, missing) || CrashUtils.equalsNullSafe(stateValue, invalid)) {
            return false;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Stages removal of all six token fields on the given editor and leaves "session_state"
     * untouched. Nothing is written until the caller commits or applies the editor.
     */
    public static SharedPreferences.Editor clearTokenFields(SharedPreferences.Editor editor) {
        CrashUtils.checkExpressionValueIsNotNull(editor.remove("access_token")
              .remove("access_token_enc")
              .remove("access_token_iv")
              .remove("access_expires_at"), "remove(...)");
        // The refresh fields are removed on the same editor, so one commit clears the access and
        // refresh fields together.
        SharedPreferences.Editor cleared = editor.remove("refresh_token")
                .remove("refresh_token_iv");
        CrashUtils.checkExpressionValueIsNotNull(cleared, "remove(...)");
        return cleared;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
