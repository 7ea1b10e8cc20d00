/*
 * Injection factory that takes a Dependency from its provider on each get and builds a Component
 * through ComponentModule.createComponent, with no caching. checkNotNull turns a null from the
 * module into an error carrying the given message.
 */
package app.transport;

import app.dependency.Dependency;

import app.inject.Factory;
import app.inject.Preconditions;

import app.provider.Provider;

import app.store.Component;

public final class ComponentFactory implements Factory<Component> {
  private final Provider<Dependency> dependencyProvider;

  public ComponentFactory(Provider<Dependency> dependencyProvider) {
    this.dependencyProvider = dependencyProvider;
  }

  public static Component provideComponent(Dependency config) {
    return Preconditions.checkNotNull(
        ComponentModule.createComponent(config),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ComponentFactory create(Provider<Dependency> dependencyProvider) {
    return new ComponentFactory(dependencyProvider);
  }

  @Override
  public Component get() {
    return provideComponent(dependencyProvider.get());
  }
}
