/*
 * Inclusive int range with step 1 built on IntProgression, adding containment, emptiness-aware
 * equality and hashing, and a shared empty instance 1..0.
 */
package util.range;

import util.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   private static final IntRange EMPTY = new IntRange(1, 0);
   public static final IntRange.Companion Companion = new IntRange.Companion((DefaultConstructorMarker)null);

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(other instanceof IntRange) {
         // All empty ranges are equal regardless of bounds, e.g. 5..2 equals 1..0.
         if(this.isEmpty() && ((IntRange)other).isEmpty()) {
            result = true;
         } else if(this.getFirst() == ((IntRange)other).getFirst() && this.getLast() == ((IntRange)other).getLast()) {
            result = true;
         } else {
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Returning -1 for every empty range keeps hashing consistent with equals; 2..4 hashes to
      // 2*31+4 = 66.
      return this.isEmpty()?-1:this.getFirst() * 31 + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   @Override
   public String toString() {
      // Empty ranges print their raw bounds, e.g. "5..2".
      return this.getFirst() + ".." + this.getLast();
   }

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public boolean contains(int value) {
      // Both ends are inclusive, so 1..3 contains 1 and 3.
      return this.getFirst() <= value && value <= this.getLast();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
