/*
 * Stateless FetchOutcome for a write turned away because its generation was stale.
 * ClearSessionTask returns it when its epoch check fails.
 */
package app.auth;

public final class SupersededWriteOutcome implements FetchOutcome {
   public static final SupersededWriteOutcome INSTANCE = new SupersededWriteOutcome();

   @Override
   public boolean equals(Object other) {
      return this == other ? true : other instanceof SupersededWriteOutcome;
   }

   @Override
   public int hashCode() {
      return -1522610684;
   }

   @Override
   public String toString() {
      return "Superseded";
   }
}
