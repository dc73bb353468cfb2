/*
 * Failure variant of KeyResult that records why a key or cipher step failed and the FailurePhase
 * where it happened. Equality needs both fields to match. The callers in this package branch only
 * on reason.
 */
package app.auth;

public final class FailedKeyResult implements KeyResult {
   public final FailureReason reason;
   public final FailurePhase phase;

   public FailedKeyResult(FailureReason reason, FailurePhase phase) {
      this.reason = reason;
      this.phase = phase;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof FailedKeyResult)) {
            return false;
         }

         FailedKeyResult result = (FailedKeyResult)other;
         if (this.reason != result.reason) {
            return false;
         }

         if (this.phase != result.phase) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Reason hash times 31 plus phase hash, so the hash agrees with the two-field equality.
      return this.reason.hashCode() * 31 + this.phase.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Failed(reason=");
      builder.append(this.reason);
      builder.append(", phase=");
      builder.append(this.phase);
      builder.append(")");
      return builder.toString();
   }
}
