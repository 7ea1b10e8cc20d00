/*
 * Static array helpers that forward to j_2 and k_2.
 */
package k8;

import java.io.IOException;

/**
 * Static entry points for the array helpers.
 */
public final class g_2 extends k_2
  {


/**
 * Copies elements from startIndex up to endIndex (exclusive) into destination, starting at
 * destinationOffset, and returns destination. For example, start 2 and end 5 copy three elements.
 */
public static Object[] c(Object[] array, Object[] destination, int destinationOffset, int startIndex, int endIndex)
  {
  return j_2.c(array,destination,destinationOffset,startIndex, endIndex);
  }

/**
 * Returns a new array holding the elements from fromIndex up to toIndex, exclusive.
 */
public static Object[] d(Object[] array, int fromIndex, int toIndex)
  {
  return j_2.d(array,fromIndex,toIndex);
  }

/**
 * Fills the specified range in the specified array with the specified value.
 */
public static void e(int[] a, int v, int fromIndex, int toIndex)
  {
  // toIndex is exclusive, so filling from 1 to 3 sets only positions 1 and 2.
  j_2.e(a,v,fromIndex,toIndex);
  }

  public static String i(Object[] a, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
      CharSequence truncated, r8.l_2 transform, int mask, Object marker) throws IOException
    {
    return k_2.i(a, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

  public static char j(char[] on)
    {
    return k_2.j(on);
    }

  public static Object k(Object[] on)
    {
    return k_2.k(on);
    }
}
