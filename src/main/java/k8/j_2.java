/*
 * Array helpers behind the forwarding class g_2: range copy, copy into a destination, list view,
 * fill and sort.
 */
package k8;

import java.util.Arrays;
import java.util.List;

class j_2 extends i_2
  {


  /**
   * Returns a range of elements of this array as a new array.
   *
   * @throws ArrayIndexOutOfBoundsException when the range is out of the array indices.
   */
  public static <T> T[] d(T[]on, int fromIndex, int toIndex)
    {
    s8.i_2.e(on, "<this>");
    h_2.a(toIndex, on.length);
    // copyOfRange makes a new array; for {a,b,c,d} with 1 and 3 the result is {b,c}.
    Object[] result = Arrays.copyOfRange(on, fromIndex, toIndex);
    s8.i_2.d(result, "copyOfRange(this, fromIndex, toIndex)");
    return (T[])result;

    }


  public static final <T> List<T> b(T[] on)
    {
    s8.i_2.e(on, "<this>");
    List result = l_2.a(on);
    s8.i_2.d(result, "asList(this)");
    return result;
    }

  public static <T> T[] c(T[] on, T[] destination, int destinationOffset, int startIndex, int endIndex)
    {
    s8.i_2.e(on, "<this>");
    s8.i_2.e(destination, "destination");
    // Copies endIndex - startIndex elements, and arraycopy throws if either array is too short for
    // that range.
    System.arraycopy(on, startIndex, destination, destinationOffset, endIndex-startIndex);
    return destination;
    }

  public static void e(int[] on, int element, int fromIndex, int toIndex)
    {
    s8.i_2.e(on, "<this>");
    Arrays.fill(on, fromIndex, toIndex, element);
    }

  public static final <T> void f(T[] on)
    {
    s8.i_2.e(on, "<this>");
    // Arrays of zero or one element are already sorted, so they skip the sort call.
    if (on.length > 1)
      Arrays.sort(on);
    }

  }
