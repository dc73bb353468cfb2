/*
 * Stateless RefreshResult returned when a task's generation no longer matches the current session.
 * All instances are equal, so the hash is a fixed constant.
 */
package app.auth;

public final class SupersededRefreshResult implements RefreshResult {
   public static final SupersededRefreshResult INSTANCE = new SupersededRefreshResult();

   @Override
   public boolean equals(Object other) {
      return this == other ? true : other instanceof SupersededRefreshResult;
   }

   @Override
   public int hashCode() {
      return -810726682;
   }

   @Override
   public String toString() {
      return "Superseded";
   }
}
