/*
 * Zero-argument task that encrypts an access token, stores it with its expiry in the TokenStore
 * preferences, and reads it back to confirm the write. It parses the expiry and obtains the
 * refresh key, creating one only when allowed and the key is missing. It then encrypts, commits
 * the ciphertext, IV and expiry, and removes the plain access_token entry. The generation is
 * checked before starting and again after the commit, so a session replaced in the meantime yields
 * SupersededState.
 */
package app.auth;

import java.time.DateTimeException;
import java.time.Instant;

import javax.crypto.SecretKey;

import app.crash3.CrashUtils;

public final class PersistAccessTokenTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final TokenStore store;
   public final long generation;
   public final String expiresAt;
   public final String token;
   public final boolean createKeyIfMissing;

   public PersistAccessTokenTask(TokenStore store, long generation, String expiresAt, String token, boolean createKeyIfMissing) {
      super(0);
      this.store = store;
      this.generation = generation;
      this.expiresAt = expiresAt;
      this.token = token;
      this.createKeyIfMissing = createKeyIfMissing;
   }

   @Override
   public Object invoke() {
      TokenStore store = this.store;
      store.getClass();
      long generation = this.generation;
      boolean current = TokenStore.matchesEpoch(generation);
      // Starts as SupersededState. It is also what gets returned when the epoch changes between
      // the commit and the read-back, because that path assigns nothing.
      Object result = SupersededState.INSTANCE;
      if (current) {
         Instant expiry;
         try {
            // An unparsable expiresAt fails at once with ACCESS_FIELDS_INCOMPLETE, before any key
            // is touched.
            expiry = CrashUtils.parseInstant(this.expiresAt);
         } catch (DateTimeException exception) {
            return new FailedAccessResult(FailureReason.ACCESS_FIELDS_INCOMPLETE);
         }

         KeyResult keyResult = TokenStore.loadRefreshKey();
         String token = this.token;
         if (keyResult instanceof ValueKeyResult) {
            keyResult = TokenStore.encryptToken(token, (SecretKey)((ValueKeyResult)keyResult).value);
         } else {
            if (!(keyResult instanceof FailedKeyResult)) {
               throw new kotlin.NoWhenBranchMatchedException();
            }

            // A key is created only when the caller allowed it and the load failed with exactly
            // KEY_MISSING. Any other key failure passes unchanged to the failure branch below.
            if (this.createKeyIfMissing && ((FailedKeyResult)keyResult).reason == FailureReason.KEY_MISSING) {
               keyResult = TokenStore.createRefreshKey();
               if (keyResult instanceof ValueKeyResult) {
                  keyResult = TokenStore.encryptToken(token, (SecretKey)((ValueKeyResult)keyResult).value);
               } else if (!(keyResult instanceof FailedKeyResult)) {
                  throw new kotlin.NoWhenBranchMatchedException();
               }
            }
         }

         if (keyResult instanceof ValueKeyResult) {
            EncryptedValue value = (EncryptedValue)((ValueKeyResult)keyResult).value;
            // The expiry is written through Instant.toString, which gives ISO-8601 form. The
            // commit result decides between failure and verification.
            if (!store.prefs.edit().putString("access_token_enc", value.cipherText).putString("access_token_iv", value.iv).putString("access_expires_at", expiry.toString()).remove("access_token").commit()) {
               result = new FailedAccessResult(FailureReason.PREFERENCES_COMMIT_FAILED);
            } else if (TokenStore.matchesEpoch(generation)) {
               // Read the stored token back and compare it with what was written
               Instant epoch = Instant.EPOCH;
               CrashUtils.checkExpressionValueIsNotNull(epoch, "EPOCH");
               // Success needs both the read-back token string and the read-back expiry to equal
               // what was just written.
               TokenStatus read = store.getAccessToken(epoch, 0L);
               FailureReason readbackFailed = FailureReason.READBACK_VERIFICATION_FAILED;
               if (read instanceof PresentState) {
                  PresentState stored = (PresentState)read;
                  result = CrashUtils.equalsNullSafe(stored.token, token) && CrashUtils.equalsNullSafe(stored.expiresAt, expiry) ? StoredAccessResult.INSTANCE : new FailedAccessResult(readbackFailed);
               } else {
                  result = new FailedAccessResult(readbackFailed);
               }
            }
         } else {
            if (!(keyResult instanceof FailedKeyResult)) {
               throw new kotlin.NoWhenBranchMatchedException();
            }

            result = new FailedAccessResult(((FailedKeyResult)keyResult).reason);
         }
      }

      return result;
   }
}
