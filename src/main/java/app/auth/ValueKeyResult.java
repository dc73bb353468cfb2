/*
 * Generic success variant of KeyResult. In this package it carries either a SecretKey from loading
 * or creating a key, or an EncryptedValue from encryption. Callers cast value according to the
 * step they just ran. Equality and hash follow value, with null hashing to 0.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class ValueKeyResult<T> implements KeyResult {
   public final T value;

   public ValueKeyResult(T value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof ValueKeyResult)) {
            return false;
         }

         if (!CrashUtils.equalsNullSafe(this.value, ((ValueKeyResult)other).value)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      Object value = this.value;
      int valueHash;
      if (value == null) {
         valueHash = 0;
      } else {
         valueHash = value.hashCode();
      }

      return valueHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Value(value=");
      builder.append(this.value);
      builder.append(")");
      return builder.toString();
   }
}
