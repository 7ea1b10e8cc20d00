/*
 * Static map helpers that forward to f0_2 and g0_2: they build and create map builders and compute
 * a capacity, for example 17 for 12 expected entries (12 / 0.75 + 1).
 */
package k8;

import java.util.Map;

/**
 * Static entry points for the map helpers.
 */
public final class d0_2 extends i0_2
  {
  public static Map b(Map builder)
    {
    return f0_2.b(builder);
    }

  public static Map c()
    {
    return f0_2.c();
    }

  public static int d(int expectedSize)
    {
    return f0_2.d(expectedSize);
    }

  public static Map g()
    {
    return g0_2.g();
    }

  public static Object h(Map on, Object key)
    {
    return g0_2.h(on, key);
    }

  public static Map k(Iterable iterable)
    {
    return g0_2.k(iterable);
    }
  }
