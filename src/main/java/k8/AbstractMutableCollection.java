/*
 * Fixes size to an abstract method, so subclasses of AbstractCollection give their count through
 * getSize instead of overriding size.
 */
package k8;

import java.util.AbstractCollection;

/**
 * Collection whose {@link #size()} comes from {@link #getSize()}.
 */
public abstract class AbstractMutableCollection<E> extends AbstractCollection<E>
  {
  protected AbstractMutableCollection()
    {
    }

  /**
   * Subclasses supply the element count here; size is final and always reports it.
   */
  public abstract int getSize();

  @Override
  public final int size()
    {
    return getSize();
    }
  }
