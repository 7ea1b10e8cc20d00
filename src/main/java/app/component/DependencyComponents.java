/*
 * Builds components that provide a ComponentInstance made from a name and a second string. The
 * component either holds a fixed instance built from a package name, or builds one on demand from
 * the Context the container supplies. In the second case a NameProvider turns that Context into
 * the second string.
 */
package app.component;

import android.content.Context;

import p4.c_2;
import p4.e_2;
import p4.r_2;

public class DependencyComponents {
  public interface NameProvider<T> {
    String getName(T type);
  }

  public static c_2<?> createComponent(String name, NameProvider<Context> nameProvider) {
    return c_2.m(ComponentInstance.class)
        .b(r_2.i(Context.class))
        .e(container -> createInstance(name, nameProvider, container))
        .d();
  }

  public static c_2<?> createNamedComponent(String name, String packageName) {
    return c_2.l(ComponentInstance.create(name, packageName), ComponentInstance.class);
  }

  /**
   * Invoked from the factory lambda in createComponent, so it runs only when the container builds
   * the instance; the provider's result becomes the second argument to ComponentInstance.create.
   */
  private static ComponentInstance createInstance(String name, NameProvider nameProvider, e_2 componentContainer) {
    Context app = (Context) componentContainer.a(Context.class);
    return ComponentInstance.create(name, nameProvider.getName(app));
  }
}
