/*
 * Stateless FetchOutcome meaning a preference write landed. PersistTokensTask tests for it with
 * equals against INSTANCE, which any instance satisfies.
 */
package app.auth;

public final class StoredWriteOutcome implements FetchOutcome {
   public static final StoredWriteOutcome INSTANCE = new StoredWriteOutcome();

   @Override
   public boolean equals(Object other) {
      return this == other ? true : other instanceof StoredWriteOutcome;
   }

   @Override
   public int hashCode() {
      return 505558737;
   }

   @Override
   public String toString() {
      return "Stored";
   }
}
