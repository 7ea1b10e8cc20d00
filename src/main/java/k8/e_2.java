package k8;

import java.util.AbstractSet;

/**
 * Set whose {@link #size()} comes from {@link #a()}.
 */
public abstract class e_2<E> extends AbstractSet<E>
  {
  protected e_2()
    {
    }

  /**
   * Subclasses supply the element count here; size is final and always reports it.
   */
  public abstract int a();

  @Override
  public final int size()
    {
    return a();
    }
  }
