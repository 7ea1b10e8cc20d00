/*
 * Declares a resolver that returns a value of any type from a supplier handed to it, using its own
 * Supplier interface.
 */
package app.resolve;

public interface Resolver {
  <T> T resolve(Supplier<T> supplier);

  interface Supplier<T> {
    T get();
  }
}
