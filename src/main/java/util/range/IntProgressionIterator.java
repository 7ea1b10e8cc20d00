/*
 * Iterates ints from first to last by step, ending when the current value equals last, so last
 * must be reached in whole steps.
 */
package util.range;

import java.util.NoSuchElementException;

import k8.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int end;
   private boolean hasNextValue = false;
   private int next = 0;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.end = last;
      boolean hasElements = true;
      // Empty when first > last for positive steps, or first < last otherwise; e.g. (1, 0, 1) sets
      // next to 0, so nextInt throws at once.
      if(this.step <= 0 ? first < last : first > last) {
         hasElements = false;
      }

      this.hasNextValue = hasElements;
      if(!this.hasNextValue) {
         first = this.end;
      }

      this.next = first;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      if(value == this.end) {
         if(!this.hasNextValue) {
            throw new NoSuchElementException();
         }

         this.hasNextValue = false;
      } else {
         this.next += this.step;
      }

      return value;
   }

   @Override
   public boolean hasNext() {
      return this.hasNextValue;
   }
}
