/*
 * Stateless success marker for an access-token write. Every instance equals every other, so a
 * fixed hash constant keeps hashCode consistent with equals.
 */
package app.auth;

public final class StoredAccessResult implements AccessResult {
   public static final StoredAccessResult INSTANCE = new StoredAccessResult();

   @Override
   public boolean equals(Object other) {
      return this == other ? true : other instanceof StoredAccessResult;
   }

   @Override
   public int hashCode() {
      return 617219530;
   }

   @Override
   public String toString() {
      return "Stored";
   }
}
