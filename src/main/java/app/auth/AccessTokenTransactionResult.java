/*
 * Immutable pair of an access-token result and a joined flag. The constructor rejects a null
 * result, and equals, hashCode and toString are all built from these two fields, so equal pairs
 * hash alike.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class AccessTokenTransactionResult {
   public final AccessTokenResult result;
   public final boolean joined;

   public AccessTokenTransactionResult(AccessTokenResult result, boolean joined) {
      CrashUtils.checkParameterNotNull(result, "result");
      this.result = result;
      this.joined = joined;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof AccessTokenTransactionResult)) {
            return false;
         }

         AccessTokenTransactionResult transaction = (AccessTokenTransactionResult)other;
         if (!CrashUtils.equalsNullSafe(this.result, transaction.result)) {
            return false;
         }

         if (this.joined != transaction.joined) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Result hash times 31 plus the boolean hash. For example, the same result with joined true
      // and with joined false gives hashes six apart, because Boolean.hashCode is 1231 for true
      // and 1237 for false.
      int resultHash = this.result.hashCode() * 31;
      return Boolean.hashCode(this.joined) + resultHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("AccessTokenTransactionResult(result=");
      builder.append(this.result);
      builder.append(", joined=");
      builder.append(this.joined);
      builder.append(")");
      return builder.toString();
   }
}
