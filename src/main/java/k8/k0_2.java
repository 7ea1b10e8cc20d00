package k8;

import java.util.Collections;
import java.util.Set;

class k0_2
  {

  /**
   * Builds the set held by the given builder.
   */
  public static <E> Set<E> a(Set<E> it)
    {
    s8.i_2.e(it, "builder");
    // Only sets created by b (an l8.h_2) are accepted; any other set fails the cast.
    return ((l8.h_2) it).b();
    }

  /**
   * Creates a new set builder.
   */
  public static <E> Set<E> b()
    {
    return new l8.h_2<>();
    }

  /**
   * Returns a read-only set holding only the given element.
   */
  public static <T> Set<T> c(T element)
    {
    // The returned set is read-only.
    Set result = Collections.singleton(element);
    s8.i_2.d(result, "singleton(element)");
    return result;
   }

  }
