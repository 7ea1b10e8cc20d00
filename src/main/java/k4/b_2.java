package k4;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Static helpers that attach callbacks to futures and read results from completed futures.
 */
public final class b_2 extends c_2
  {
  /**
   * Registers the callback to be run on the given executor once the future completes.
   */
  public static <V> void a(final d_2<V> future,
                           final k4.a_2<? super V> callback,
                           final Executor executor)
    {
    j4.c_2.a(callback);
    // The runnable reads the result only after the future completes, which is what b expects.
    future.a(new a_2<V>(future, callback), executor);
    }

  /**
   * Returns the result of a future that is expected to be done already.
   */
  public static <V> V b(Future<V> future) throws ExecutionException
    {
    // Meant only for completed futures; the message includes the future when the check fails.
    j4.c_2.b(future.isDone(), "Future was expected to be done: %s", future);
    return e_2.a(future);
    }

  /**
   * Runnable handed to the future; each run calls the callback once, with either the value or a
   * failure, then returns.
   */
  private static final class a_2<V> implements Runnable
    {
    final Future<V> b;
    final k4.a_2<? super V> c;

    a_2(Future<V> future, k4.a_2<? super V> callback)
      {
      this.b = future;
      this.c = callback;
      }

    @Override
    public void run()
      {
      // a failure the future can report directly goes to the callback without reading the result
      if (b instanceof l4.a_2)
        {
        Throwable failure = l4.b_2.a((l4.a_2) b);

        if (failure != null)
          {
          c.b(failure);
          return;
          }
        }

      final V value;
      try
        {
        // ExecutionException is unwrapped so the callback sees its cause; runtime exceptions and
        // errors from reading are passed on as they are.
        value = b_2.b(b);
        }
      catch (ExecutionException e)
        {
        c.b(e.getCause());
        return;
        }
      catch (RuntimeException e)
        {
        c.b(e);
        return;
        }
      catch (Error e)
        {
        c.b(e);
        return;
        }

      c.a(value);

      }

    @Override
    public String toString()
      {
      return j4.a_2.a(this).c(c).toString();
      }
    }


  }
