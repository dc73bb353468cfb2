/*
 * Failure variant of FetchOutcome carrying the FailureReason a preference write ended with.
 * PersistTokensTask unwraps that reason into a FailedResult. Equality and hash follow the reason
 * alone.
 */
package app.auth;

public final class FailedWriteOutcome implements FetchOutcome {
   public final FailureReason reason;

   public FailedWriteOutcome(FailureReason reason) {
      this.reason = reason;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof FailedWriteOutcome)) {
            return false;
         }

         if (this.reason != ((FailedWriteOutcome)other).reason) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Failed(reason=");
      builder.append(this.reason);
      builder.append(")");
      return builder.toString();
   }
}
