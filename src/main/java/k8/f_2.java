package k8;

public final class f_2<E> extends d_2<E>
  {


  public static final a_2 b = new a_2(null);

  private static final Object[] c = new Object[0];

  public static final class a_2 {
    private a_2()
      {
      }

    public a_2(s8.e_2 marker)
      {
      this();
      }

    // Compute a new, increased capacity from the current
    public final int a(final int currentSize, final int minCapacity) {
      // Grows by half: 10 gives 15.
      int newCapacity = currentSize + (currentSize >> 1);
      // comparisons by subtraction stay correct when the sum overflows
      if (newCapacity - minCapacity < 0)
        newCapacity = minCapacity;
      // Past 2147483639, MAX_VALUE is used only when minCapacity itself needs more than that
      // limit.
      if (newCapacity - 2147483639 > 0)
        newCapacity = (minCapacity > 2147483639) ? java.lang.Integer.MAX_VALUE : 2147483639;
      return newCapacity;
      }
    }


  }
