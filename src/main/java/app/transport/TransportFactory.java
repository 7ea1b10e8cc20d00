/*
 * Injection factory for an EventStore. Each get pulls a Context, EventQueue, Component and
 * Dependency from its four providers and passes them to TransportModule.provideEventStore. The
 * static provideTransport lets a caller that already holds those values skip the providers, and it
 * rejects a null store through checkNotNull.
 */
package app.transport;

import android.content.Context;

import app.dependency.Dependency;

import app.inject.Factory;
import app.inject.Preconditions;

import app.provider.Provider;

import app.queue.EventQueue;

import app.store.Component;
import app.store.EventStore;

@SuppressWarnings("all")
public final class TransportFactory implements Factory<EventStore> {
  private final Provider<Context> contextProvider;

  private final Provider<EventQueue> queueProvider;

  /**
   * Supplies the Component that provideEventStore receives as its gateway argument.
   */
  private final Provider<Component> gatewayProvider;

  private final Provider<Dependency> configProvider;

  public TransportFactory(
          Provider<Context> contextProvider,
      Provider<EventQueue> queueProvider,
      Provider<Component> gatewayProvider,
      Provider<Dependency> configProvider) {
    this.contextProvider = contextProvider;
    this.queueProvider = queueProvider;
    this.gatewayProvider = gatewayProvider;
    this.configProvider = configProvider;
  }

  public static TransportFactory create(
          Provider<Context> contextProvider,
      Provider<EventQueue> queueProvider,
      Provider<Component> gatewayProvider,
      Provider<Dependency> configProvider) {
    return new TransportFactory(contextProvider, queueProvider, gatewayProvider, configProvider);
  }

  public static EventStore provideTransport(
          Context context, EventQueue queue, Component gateway, Dependency config) {
    return Preconditions.checkNotNull(
            TransportModule.provideEventStore(context, queue, gateway, config),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public EventStore get() {
    // Every call queries all four providers again, in argument order, and calls the module again;
    // nothing is cached here.
    return provideTransport(
            contextProvider.get(), queueProvider.get(), gatewayProvider.get(), configProvider.get());
  }
}
