/*
 * Injection factory for TransportScheduler. get reads each of its five providers once and passes
 * the values to newInstance, so every call yields a new scheduler. The static create and
 * newInstance let callers that hold providers or plain values build a factory or a scheduler
 * directly. Unlike the other factories, no null check is needed, since the result comes from a
 * constructor call.
 */
package app.transport;

import app.backend.BackendRegistry;

import app.inject.Factory;

import app.provider.Provider;

import app.queue.EventQueue;

import app.resolve.Resolver;

import app.store.EventStore;

import java.util.concurrent.Executor;

@SuppressWarnings("all")
public final class TransportSchedulerFactory implements Factory<TransportScheduler> {
  private final Provider<Executor> executorProvider;

  private final Provider<BackendRegistry> backendRegistryProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<EventQueue> eventQueueProvider;

  /**
   * Supplies the Resolver that the scheduler uses to queue event persistence.
   */
  private final Provider<Resolver> callbackQueueProvider;

  public TransportSchedulerFactory(
          Provider<Executor> executorProvider,
          Provider<BackendRegistry> backendRegistryProvider,
          Provider<EventStore> eventStoreProvider,
          Provider<EventQueue> eventQueueProvider,
          Provider<Resolver> callbackQueueProvider) {
    this.executorProvider = executorProvider;
    this.backendRegistryProvider = backendRegistryProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventQueueProvider = eventQueueProvider;
    this.callbackQueueProvider = callbackQueueProvider;
  }

  public static TransportSchedulerFactory create(
          Provider<Executor> executorProvider,
          Provider<BackendRegistry> backendRegistryProvider,
          Provider<EventStore> eventStoreProvider,
          Provider<EventQueue> eventQueueProvider,
          Provider<Resolver> callbackQueueProvider) {
    return new TransportSchedulerFactory(
            executorProvider,
            backendRegistryProvider,
            eventStoreProvider,
            eventQueueProvider,
            callbackQueueProvider);
  }

  public static TransportScheduler newInstance(
          Executor executor,
          BackendRegistry backendRegistry,
          EventStore eventStore,
          EventQueue eventQueue,
          Resolver callbackQueue) {
    // Plain construction with no provider lookup, for callers whose values are already built.
    return new TransportScheduler(executor, backendRegistry, eventStore, eventQueue, callbackQueue);
  }

  @Override
  public TransportScheduler get() {
    // Provider order matches the constructor parameters: executor, backend registry, event store,
    // event queue, then resolver.
    return newInstance(
            executorProvider.get(),
            backendRegistryProvider.get(),
            eventStoreProvider.get(),
            eventQueueProvider.get(),
            callbackQueueProvider.get());
  }
}
