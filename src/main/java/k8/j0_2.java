package k8;

import java.util.Set;

/**
 * Static entry points for the set helpers.
 */
public final class j0_2 extends m0_2
  {

  /**
   * The set passed to a must be one created by b; c and d give read-only sets.
   */
  public static Set a(Set builder)
    {
    return k0_2.a(builder);
    }

  public static Set b()
    {
    return k0_2.b();
    }

  public static Set c(Object element)
    {
    return k0_2.c(element);
    }

  public static Set d()
    {
    return l0_2.d();
    }
  }
