/*
 * Public facade whose static methods delegate unchanged to the RangesImpl methods of the same
 * names.
 */
package util.range;

public final class RangesKt extends RangesImpl {
   public static int maxOf(int a, int b) {
      return RangesImpl.maxOf(a, b);
   }

   public static int minOf(int a, int b) {
      return RangesImpl.minOf(a, b);
   }

   public static IntProgression downToRange(int a, int b) {
      return RangesImpl.downToRange(a, b);
   }
}
