package k8;

import java.util.AbstractCollection;

/**
 * Collection whose {@link #size()} comes from {@link #a()}.
 */
public abstract class c_2<E> extends AbstractCollection<E>
  {
  protected c_2()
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
