/*
 * PreferenceResult that carries a single PendingNavigation state. Two instances are equal when
 * they hold the same state reference, and the hash is that state's own hash.
 */
package app.auth;

public final class ValueState2 implements PreferenceResult {
   public final PendingNavigation state;

   public ValueState2(PendingNavigation state) {
      this.state = state;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof ValueState2)) {
            return false;
         }

         if (this.state != ((ValueState2)other).state) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      return this.state.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Value(state=");
      builder.append(this.state);
      builder.append(")");
      return builder.toString();
   }
}
