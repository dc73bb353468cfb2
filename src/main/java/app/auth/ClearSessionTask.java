/*
 * Zero-argument task whose mode picks one of two session writes on a TokenStore. Mode 0 marks the
 * session explicitly cleared and clears token fields; any other mode records storage as suspended.
 * Both pass the generation along, so a write from an older session can be turned away.
 */
package app.auth;

import android.content.SharedPreferences;

import app.crash3.CrashUtils;

public final class ClearSessionTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final TokenStore store;
   public final long generation;

   public ClearSessionTask(TokenStore store, long generation, int mode) {
      super(0);
      this.mode = mode;
      this.store = store;
      this.generation = generation;
   }

   public final FetchOutcome invoke() {
      switch (this.mode) {
         case 0:
            TokenStore store = this.store;
            long generation = this.generation;
            // getClass() throws if store is null, before anything is read or written.
            store.getClass();
            FetchOutcome outcome;
            // A generation that no longer matches the current epoch returns Superseded without
            // touching preferences.
            if (!TokenStore.matchesEpoch(generation)) {
               outcome = SupersededWriteOutcome.INSTANCE;
            } else {
               SharedPreferences.Editor editor = store.prefs.edit().putString("session_state", "explicitly_cleared");
               CrashUtils.checkNotNull(editor);
               TokenStore.clearTokenFields(editor);
               outcome = this.store.commitSession(editor, PendingNavigation.EXPLICITLY_CLEARED, this.generation, true);
            }

            return outcome;
         // Every mode value other than 0 takes this branch.
         default:
            TokenStore suspendedStore = this.store;
            long suspendedGeneration = this.generation;
            return suspendedStore.writeSessionState(PendingNavigation.STORAGE_SUSPENDED, suspendedGeneration, true);
      }
   }
}
