/*
 * Int helpers giving the max and min of two values and a descending progression from a down to b
 * with step -1.
 */
package util.range;

class RangesImpl extends RangesKt__RangesKt {
   public static int maxOf(int a, int b) {
      return a < b?b:a;
   }

   public static int minOf(int a, int b) {
      return a > b?b:a;
   }

   public static IntProgression downToRange(int a, int b) {
      return IntProgression.Companion.fromClosedRange(a, b, -1);
   }
}
