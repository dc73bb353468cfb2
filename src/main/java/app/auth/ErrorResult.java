/*
 * Error variant of AccessTokenResult with a required ErrorCode and message and optional JSON
 * details. The constructor throws on a null code or message, so hashCode needs null handling only
 * for details. Equality compares code by reference and the other two fields null-safely.
 */
package app.auth;

import org.json.JSONObject;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class ErrorResult extends AccessTokenResult {
   public final ErrorCode code;
   public final JSONObject details;
   public final String message;

   public ErrorResult(ErrorCode code, String message, JSONObject details) {
      super();
      CrashUtils.checkParameterNotNull(code, "code");
      CrashUtils.checkParameterNotNull(message, "message");
      this.code = code;
      this.message = message;
      this.details = details;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof ErrorResult)) {
            return false;
         }

         ErrorResult result = (ErrorResult)other;
         if (this.code != result.code) {
            return false;
         }

         if (!CrashUtils.equalsNullSafe(this.message, result.message)) {
            return false;
         }

         if (!CrashUtils.equalsNullSafe(this.details, result.details)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // The code hash times 31 is passed with the message and multiplier 31 to
      // HashUtil.addStringHash. The details hash, 0 when details is null, is added last, matching
      // the three-field equality.
      int codeHash = this.code.hashCode() * 31;
      int combined = HashUtil.addStringHash(this.message, codeHash, 31);
      JSONObject details = this.details;
      int detailsHash;
      if (details == null) {
         detailsHash = 0;
      } else {
         detailsHash = details.hashCode();
      }

      return combined + detailsHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Error(code=");
      builder.append(this.code);
      builder.append(", message=");
      builder.append(this.message);
      builder.append(", details=");
      builder.append(this.details);
      builder.append(")");
      return builder.toString();
   }
}
