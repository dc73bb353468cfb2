/*
 * Zero-argument task that encrypts a refresh token and writes it into the TokenStore preferences
 * in one of two modes. Mode 0 is a login write. It first commits a login_write_pending state with
 * token fields cleared, then encrypts with the existing key, a newly created key, or
 * rotateRefreshToken on terminal failures. It then commits, verifies by reading back, and
 * activates the session in AuthSessionCoordinator under its lock. Any other mode only re-encrypts
 * and rewrites the refresh token with the existing key. Generations are rechecked around each
 * write, so a superseded session returns SupersededRefreshResult.
 */
package app.auth;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Iterator;

import javax.crypto.SecretKey;

import app.crash3.CrashUtils;

public final class PersistTokensTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final TokenStore store;
   public final long generation;
   public final String token;

   public PersistTokensTask(TokenStore store, long generation, String token, int mode) {
      super(0);
      this.mode = mode;
      this.store = store;
      this.generation = generation;
      this.token = token;
   }

   public final RefreshResult invoke() {
      switch (this.mode) {
         case 0: {
            TokenStore store = this.store;
            long generation = this.generation;
            store.getClass();
            RefreshResult result;
            // Stops before writing anything when this task's generation is no longer the current
            // epoch.
            if (!TokenStore.matchesEpoch(generation)) {
               result = SupersededRefreshResult.INSTANCE;
            } else {
               Iterable keys = (Iterable) CrashUtils.listOfArgs(new String[]{"refresh_token", "refresh_token_iv",
                       "access_token_enc", "access_token_iv"});
               SharedPreferences prefs = this.store.prefs;
               // Whether any token field was already stored before this login write
               boolean hadStoredTokens = false;
               // The scan runs before the pending-state commit below, so it sees the fields as
               // they were before this login changed them. It stops at the first of the four keys
               // it finds.
               if (!(keys instanceof Collection) || !((Collection) keys).isEmpty()) {
                  Iterator iterator = keys.iterator();
                  while (iterator.hasNext()) {
                     if (prefs.contains((String) iterator.next())) {
                        hadStoredTokens = true;
                        break;
                     }
                  }
               }

               // The pending state is committed on its own before any encryption, so a later
               // failure leaves preferences saying login_write_pending.
               SharedPreferences.Editor editor = this.store.prefs.edit().putString("session_state", "login_write_pending");
               CrashUtils.checkNotNull(editor);
               TokenStore.clearTokenFields(editor);
               FetchOutcome pendingOutcome = this.store.commitSession(editor, PendingNavigation.LOGIN_WRITE_PENDING, this.generation, true);
               StoredWriteOutcome stored = StoredWriteOutcome.INSTANCE;
               // A Superseded outcome returns Superseded and a failed write returns its reason. A
               // Stored outcome goes on to encryption.
               if (!CrashUtils.equalsNullSafe(pendingOutcome, stored)) {
                  if (CrashUtils.equalsNullSafe(pendingOutcome, SupersededWriteOutcome.INSTANCE)) {
                     return SupersededRefreshResult.INSTANCE;
                  }

                  if (pendingOutcome instanceof FailedWriteOutcome) {
                     return new FailedResult(((FailedWriteOutcome) pendingOutcome).reason);
                  }
               }

               // A blank token is never encrypted. It goes to mapLoginResult with ENCRYPT_FAILED,
               // the same helper used for the commit and read-back failures below.
               if (kotlin.text.StringsKt.isBlank(this.token)) {
                  result = TokenStore.mapLoginResult(this.store, this.generation, FailureReason.ENCRYPT_FAILED);
               } else {
                  String token = this.token;
                  KeyResult keyResult = TokenStore.loadRefreshKey();
                  StoreResult encrypted;
                  if (keyResult instanceof ValueKeyResult) {
                     KeyResult encryptResult = TokenStore.encryptToken(token, (SecretKey) ((ValueKeyResult) keyResult).value);
                     if (encryptResult instanceof ValueKeyResult) {
                        encrypted = new StoredValue((EncryptedValue) ((ValueKeyResult) encryptResult).value, null);
                     } else {
                        FailureReason reason = ((FailedKeyResult) encryptResult).reason;
                        // Non-terminal encryption failures are reported as they are. Terminal ones
                        // go to rotateRefreshToken with the token, which returns its own
                        // StoreResult.
                        if (!TokenStore.isTerminalFailure(reason)) {
                           encrypted = new Failed(reason);
                        } else {
                           encrypted = this.store.rotateRefreshToken(reason, token);
                        }
                     }
                  } else {
                     FailureReason reason = ((FailedKeyResult) keyResult).reason;
                     // A missing key may only be created when no token fields were left behind
                     if (reason == FailureReason.KEY_MISSING && !hadStoredTokens) {
                        // For example, KEY_MISSING with none of the four fields present creates a
                        // key here. KEY_MISSING with refresh_token still stored skips creation and
                        // is judged by isTerminalFailure below.
                        KeyResult created = TokenStore.createRefreshKey();
                        if (created instanceof ValueKeyResult) {
                           KeyResult encryptResult = TokenStore.encryptToken(token, (SecretKey) ((ValueKeyResult) created).value);
                           if (encryptResult instanceof ValueKeyResult) {
                              encrypted = new StoredValue((EncryptedValue) ((ValueKeyResult) encryptResult).value, null);
                           } else {
                              if (!(encryptResult instanceof FailedKeyResult)) {
                                 throw new kotlin.NoWhenBranchMatchedException();
                              }

                              encrypted = new Failed(((FailedKeyResult) encryptResult).reason);
                           }
                        } else {
                           if (!(created instanceof FailedKeyResult)) {
                              throw new kotlin.NoWhenBranchMatchedException();
                           }

                           encrypted = new Failed(((FailedKeyResult) created).reason);
                        }
                     } else if (!TokenStore.isTerminalFailure(reason)) {
                        encrypted = new Failed(reason);
                     } else {
                        encrypted = this.store.rotateRefreshToken(reason, token);
                     }
                  }

                  if (encrypted instanceof Failed) {
                     // After any encryption failure the session state is rewritten as
                     // LOGIN_WRITE_FAILED. If that write lands, the encryption reason is returned;
                     // otherwise the write's own Superseded or failure result is returned.
                     FetchOutcome failedOutcome = this.store.writeSessionState(PendingNavigation.LOGIN_WRITE_FAILED, this.generation, true);
                     if (CrashUtils.equalsNullSafe(failedOutcome, stored)) {
                        result = new FailedResult(((Failed) encrypted).reason);
                     } else if (CrashUtils.equalsNullSafe(failedOutcome, SupersededWriteOutcome.INSTANCE)) {
                        result = SupersededRefreshResult.INSTANCE;
                     } else {
                        if (!(failedOutcome instanceof FailedWriteOutcome)) {
                           throw new kotlin.NoWhenBranchMatchedException();
                        }

                        result = new FailedResult(((FailedWriteOutcome) failedOutcome).reason);
                     }
                  } else {
                     StoredValue success = (StoredValue) encrypted;
                     // The epoch is checked before and after the commit. The second check reports
                     // superseded even though the commit has already landed.
                     if (!TokenStore.matchesEpoch(this.generation)) {
                        result = SupersededRefreshResult.INSTANCE;
                     } else if (!this.store.prefs.edit().putString("refresh_token", success.value.cipherText)
                             .putString("refresh_token_iv", success.value.iv).putString("session_state", "persisted")
                             .commit()) {
                        result = TokenStore.mapLoginResult(this.store, this.generation, FailureReason.PREFERENCES_COMMIT_FAILED);
                     } else if (!TokenStore.matchesEpoch(this.generation)) {
                        result = SupersededRefreshResult.INSTANCE;
                     } else if (!TokenStore.matchesRefreshToken(this.store, this.token, success.value.key)) {
                        result = TokenStore.mapLoginResult(this.store, this.generation, FailureReason.READBACK_VERIFICATION_FAILED);
                     } else {
                        boolean activated = true;
                        Object lock = AuthSessionCoordinator.LOCK;
                        // Under AuthSessionCoordinator.LOCK, sessionId is compared once more with
                        // this generation. Only on a match does the state become ACTIVE,
                        // suspension lift and currentToken clear. notifyAll then wakes any thread
                        // waiting on the lock.
                        synchronized (lock) {
                           if (AuthSessionCoordinator.sessionId != this.generation) {
                              activated = false;
                           } else {
                              AuthSessionCoordinator.state = SessionState.ACTIVE;
                              AuthSessionCoordinator.suspended = false;
                              AuthSessionCoordinator.currentToken = null;
                              lock.notifyAll();
                           }
                        }

                        // repairReason is null on the plain encryption paths and otherwise comes
                        // from whatever rotateRefreshToken returned.
                        result = activated ? new StoredState(success.repairReason) : SupersededRefreshResult.INSTANCE;
                     }
                  }
               }
            }

            return result;
         }
         default: {
            TokenStore store = this.store;
            long generation = this.generation;
            store.getClass();
            boolean current = TokenStore.matchesEpoch(generation);
            // Starts as Superseded. A failed epoch check before or after the commit leaves it that
            // way.
            RefreshResult result = SupersededRefreshResult.INSTANCE;
            if (current) {
               // This mode never creates a missing key. A key or encryption failure returns its
               // reason directly, without touching preferences or session state.
               KeyResult keyResult = TokenStore.loadRefreshKey();
               String token = this.token;
               if (keyResult instanceof ValueKeyResult) {
                  keyResult = TokenStore.encryptToken(token, (SecretKey) ((ValueKeyResult) keyResult).value);
               } else if (!(keyResult instanceof FailedKeyResult)) {
                  throw new kotlin.NoWhenBranchMatchedException();
               }

               if (keyResult instanceof ValueKeyResult) {
                  EncryptedValue value = (EncryptedValue) ((ValueKeyResult) keyResult).value;
                  if (TokenStore.matchesEpoch(generation)) {
                     SharedPreferences.Editor editor = store.prefs.edit().putString("refresh_token", value.cipherText)
                             .putString("refresh_token_iv", value.iv);
                     // This commit writes the refresh fields and the persisted state directly,
                     // with no pending marker and no clearing of token fields.
                     if (!editor.putString("session_state", "persisted").commit()) {
                        result = new FailedResult(FailureReason.PREFERENCES_COMMIT_FAILED);
                     } else if (TokenStore.matchesEpoch(generation)) {
                        // A read-back mismatch yields READBACK_VERIFICATION_FAILED. A match yields
                        // StoredState with no repair reason, and AuthSessionCoordinator is left
                        // untouched.
                        result = !TokenStore.matchesRefreshToken(store, token, value.key)
                                ? new FailedResult(FailureReason.READBACK_VERIFICATION_FAILED)
                                : new StoredState(null);
                     }
                  }
               } else {
                  if (!(keyResult instanceof FailedKeyResult)) {
                     throw new kotlin.NoWhenBranchMatchedException();
                  }

                  result = new FailedResult(((FailedKeyResult) keyResult).reason);
               }
            }

            return result;
         }
      }
   }
}
