package k8;

import java.util.Collections;
import java.util.Map;

class f0_2 extends e0_2
  {

  /**
   * Builds the map held by the given builder.
   */
  public static <K, V> Map<K, V> b(Map<K, V> it)
    {
    s8.i_2.e(it, "builder");
    // Only maps created by c (an l8.d_2) are accepted; any other map fails the cast with
    // ClassCastException.
    return ((l8.d_2) it).j();
    }

  /**
   * Creates a new map builder.
   */
  public static <K, V> Map<K, V> c()
    {
    return new l8.d_2<K,V>();
    }

  /**
   * Calculates the capacity of a map needed to hold `expectedSize` elements without rehashing.
   */
  public static int d(int expectedSize)
    {
    // Negative sizes are returned unchanged.
    if (expectedSize >= 0)
      {
      // Below 3, one extra slot is added: 0 gives 1, 2 gives 3.
      if (expectedSize < 3)
        return expectedSize + 1;
      // Keeps expectedSize under the 0.75 load factor: 12 gives 12/0.75+1 = 17.
      if (expectedSize < (1 << 30))
        return (int) (expectedSize / 0.75F + 1.0F);
      // From 2^30 on, the division would pass the int range, so the maximum is returned.
      return Integer.MAX_VALUE;
      }
    return expectedSize;
    }

  /**
   * Returns a new read-only map with the key-value pair from this pair.
   */
  public static final <K, V> Map<K, V> e(j8.i_2<? extends K, ? extends V> on)
    {
    s8.i_2.e(on, "pair");
    Map result = Collections.singletonMap(on.c(), on.d());
    s8.i_2.d(result, "singletonMap(pair.first, pair.second)");
    return result;
    }

  /**
   * Returns a single entry map holding the first entry of the given map.
   */
  public static final <K, V> Map<K, V> f(Map<? extends K, ? extends V> on)
    {
    s8.i_2.e(on, "<this>");
    // Throws NoSuchElementException on an empty map; only the first entry in iteration order is
    // kept.
    Map.Entry<? extends K, ? extends V> entry = on.entrySet().iterator().next();
    Map result = Collections.singletonMap(entry.getKey(), entry.getValue());
    s8.i_2.d(result, "with(entries.iterator().\u2026ingletonMap(key, value) }");
    return result;
    }
  }
