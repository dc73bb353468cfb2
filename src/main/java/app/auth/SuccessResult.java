/*
 * Successful AccessTokenResult holding a token, its expiry as an unparsed string, and the session
 * generation it was issued under. The constructor throws on a null token or expiry, so hashCode
 * dereferences both directly. Equality compares all three fields, none of which is optional.
 */
package app.auth;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class SuccessResult extends AccessTokenResult {
   public final String token;
   public final String expiresAt;
   public final long sessionGeneration;

   public SuccessResult(String token, String expiresAt, long sessionGeneration) {
      super();
      CrashUtils.checkParameterNotNull(token, "token");
      CrashUtils.checkParameterNotNull(expiresAt, "expiresAt");
      this.token = token;
      this.expiresAt = expiresAt;
      this.sessionGeneration = sessionGeneration;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof SuccessResult)) {
            return false;
         }

         SuccessResult result = (SuccessResult)other;
         if (!CrashUtils.equalsNullSafe(this.token, result.token)) {
            return false;
         }

         if (!CrashUtils.equalsNullSafe(this.expiresAt, result.expiresAt)) {
            return false;
         }

         if (this.sessionGeneration != result.sessionGeneration) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      int tokenHash = this.token.hashCode() * 31;
      // Fold order is token, then expiresAt through HashUtil.addStringHash with multiplier 31,
      // then the generation's Long.hashCode added last.
      int combined = HashUtil.addStringHash(this.expiresAt, tokenHash, 31);
      return Long.hashCode(this.sessionGeneration) + combined;
   }

   @Override
   public String toString() {
      return androidx.activity.b_2.d(new StringBuilder("Success(token=").append(this.token).append(", expiresAt=").append(this.expiresAt)
              .append(", sessionGeneration="), this.sessionGeneration, ")");
   }
}
