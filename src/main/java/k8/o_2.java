package k8;

import java.util.List;

class o_2 extends n_2
  {

/**
 * Optimizes a read-only list based on its size.
 *
 * @param list The list to optimize based on size.
 * @returns  An empty list or a list of size one if the input list is empty or
 * only has one element, respectively; otherwise the original list.
 */
public static final <T> List<T> f(List<? extends T> list)
  {
  s8.i_2.e(list, "<this>");

  int rval = list.size();

  // Sizes 0 and 1 are replaced by the shared empty list or a singleton list; longer lists are
  // returned as they are, not copied.
  if (rval != 0)
    {
    if (rval == 1)
      return m_2.c(list.get(0));
    }
  else
    return m_2.d();

  return (List<T>) list;
  }


  /**
   * Returns the shared empty read-only list.
   */
  public static <T> List<T>  d() { return y_2.b; }

  /**
   * Returns a list containing the given elements, or the empty list when there are none.
   */
  public static <T> List<T>  e( T... elements)
    {
    s8.i_2.e(elements, "elements");
    // A call with no elements returns the shared empty list instead of wrapping the array.
    return elements.length > 0 ? j_2.b(elements) : m_2.d();
    }

/**
 * Signals that an index went past the int range.
 */
public static void  g()
  {
  // Always throws and never returns normally.
  throw new ArithmeticException("Index overflow has happened.");
  }
  }
