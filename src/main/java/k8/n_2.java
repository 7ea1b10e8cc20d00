package k8;

import java.util.Collections;
import java.util.List;

class n_2
  {

  /**
   * Builds the list held by the given builder.
   */
  public static <E> List<E> a(List<E> it)
    {
    s8.i_2.e(it, "builder");
    // Only lists created by b (an l8.b_2) can be built; any other list fails the cast with
    // ClassCastException.
    return ((l8.b_2)it).h();
    }

  /**
   * Creates a new list builder.
   */
  public static <E> List<E> b()
    {
    return new l8.b_2<E>();
    }

  /**
   * Returns an immutable list containing only the specified element.
   */
  public static  <T> List<T>  c( T element)
    {
    // The returned list is immutable.
    List result = Collections.singletonList(element);
    s8.i_2.d(result, "singletonList(element)");
    return result;
    }

  }
