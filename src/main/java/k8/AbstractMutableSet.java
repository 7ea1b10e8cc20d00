/*
 * Over AbstractSet, the final size method forwards to getSize, which subclasses implement
 * alongside iterator.
 */
package k8;

import java.util.AbstractSet;

/**
 * Set whose {@link #size()} comes from {@link #getSize()}.
 */
public abstract class AbstractMutableSet<E> extends AbstractSet<E>
  {
  protected AbstractMutableSet()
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
