/*
 * Failure variant of AccessResult holding the FailureReason that stopped an access-token write.
 * Two instances are equal when they hold the same reason constant, and the hash is that reason's
 * hash.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class FailedAccessResult implements AccessResult {
   public final FailureReason reason;

   public FailedAccessResult(FailureReason reason) {
      // A null reason is rejected here, so hashCode can dereference reason directly.
      CrashUtils.checkParameterNotNull(reason, "reason");
      this.reason = reason;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof FailedAccessResult)) {
            return false;
         }

         if (this.reason != ((FailedAccessResult)other).reason) {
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
