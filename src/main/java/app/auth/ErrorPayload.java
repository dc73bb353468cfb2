/*
 * Holds an error's code, message and JSON details, any of which may be null. Equality compares all
 * three null-safely. hashCode folds them in the same order and treats a null field as 0, and
 * toString lists all three fields.
 */
package app.auth;

import org.json.JSONObject;

import app.crash3.CrashUtils;

public final class ErrorPayload {
   public final String code;
   public final JSONObject details;
   public final String message;

   public ErrorPayload(String code, String message, JSONObject details) {
      this.code = code;
      this.message = message;
      this.details = details;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof ErrorPayload)) {
            return false;
         }

         ErrorPayload payload = (ErrorPayload)other;
         if (!CrashUtils.equalsNullSafe(this.code, payload.code)) {
            return false;
         }

         if (!CrashUtils.equalsNullSafe(this.message, payload.message)) {
            return false;
         }

         // A null details field matches only another null details field.
         if (!CrashUtils.equalsNullSafe(this.details, payload.details)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      String code = this.code;
      int codeHash;
      if (code == null) {
         codeHash = 0;
      } else {
         codeHash = code.hashCode();
      }

      String message = this.message;
      int messageHash;
      if (message == null) {
         messageHash = 0;
      } else {
         messageHash = message.hashCode();
      }

      JSONObject details = this.details;
      int detailsHash = 0;
      if (details != null) {
         detailsHash = details.hashCode();
      }

      // Standard 31-multiplier fold over the three fields. For example, with code and message both
      // null this is just the details hash, and it is 0 when details is null too.
      return (codeHash * 31 + messageHash) * 31 + detailsHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ErrorPayload(code=");
      builder.append(this.code);
      builder.append(", message=");
      builder.append(this.message);
      builder.append(", details=");
      builder.append(this.details);
      builder.append(")");
      return builder.toString();
   }
}
