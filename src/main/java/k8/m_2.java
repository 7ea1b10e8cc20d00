/*
 * Static list helpers that forward to n_2, o_2, p_2 and w_2, covering list builders,
 * single-element lists, empty lists and varargs lists.
 */
package k8;

import java.util.Collection;
import java.util.List;

/**
 * Static entry points for the list helpers.
 */
public final class m_2 extends w_2
  {

  public static List a(List builder)
    {
    return n_2.a(builder);
    }

  public static List b()
    {
    return n_2.b();
    }

  public static List c(Object element)
    {
    return n_2.c(element);
    }

  public static List d()
    {
    return o_2.d();
    }

  public static List e(Object... elements)
    {
    // With no elements this returns the shared empty list rather than building a new one.
    return o_2.e(elements);
    }

  public static void g()
    {
    // Always throws ArithmeticException to report an index overflow.
    o_2.g();
    }

  public static int h(Iterable on, int defaultSize)
    {
    return p_2.h(on, defaultSize);
    }

  public static List j(Iterable on)
    {
    return w_2.j(on);
    }

  public static int[] l(Collection on)
    {
    return w_2.l(on);
    }

  public static List m(Iterable on)
    {
    return w_2.m(on);
    }

  }
