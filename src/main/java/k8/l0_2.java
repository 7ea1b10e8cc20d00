package k8;

import java.util.Set;

class l0_2 extends k0_2
  {

  /**
   * Returns the shared empty read-only set.
   */
  public static <T> Set<T> d()
    {
    // Returns the same instance for every call and every element type.
    return a0_2.b;
    }
  }
