/*
 * Immutable record of a session change: the generation it applies to and two flags, transitioned
 * and accepted. Equality requires all three fields to match. The hash folds them in declaration
 * order, so equal records hash alike.
 */
package app.auth;

import app.util.HashUtil;

public final class SessionTransition {
   public final long generation;
   public final boolean transitioned;
   public final boolean accepted;

   public SessionTransition(long generation, boolean transitioned, boolean accepted) {
      this.generation = generation;
      this.transitioned = transitioned;
      this.accepted = accepted;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof SessionTransition)) {
            return false;
         }

         SessionTransition transition = (SessionTransition)other;
         if (this.generation != transition.generation) {
            return false;
         }

         if (this.transitioned != transition.transitioned) {
            return false;
         }

         if (this.accepted != transition.accepted) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Long.hashCode XORs the high and low 32 bits of the generation, so generation 5 hashes to
      // 5. That value times 31 goes to HashUtil.addBooleanHash with transitioned, and the Boolean
      // hash of accepted is added last.
      int generationHash = Long.hashCode(this.generation) * 31;
      int combined = HashUtil.addBooleanHash(this.transitioned, generationHash, 31);
      return Boolean.hashCode(this.accepted) + combined;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SessionTransition(generation=");
      builder.append(this.generation);
      builder.append(", transitioned=");
      builder.append(this.transitioned);
      builder.append(", accepted=");
      builder.append(this.accepted);
      builder.append(")");
      return builder.toString();
   }
}
