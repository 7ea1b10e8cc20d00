/*
 * Schedules events for sending. send hands the work to the executor, which looks up the backend
 * named by the event, lets it prepare the internal event, and then queues the persistence step on
 * the Resolver. The callback receives null when these steps succeed, or the exception that stopped
 * them.
 */
package app.transport;

import app.backend.BackendRegistry;
import app.backend.TransportBackend;

import app.callback.Callback;

import app.queue.EventQueue;

import app.resolve.Resolver;

import app.runtime.ErrorReporter;
import app.runtime.Event;
import app.runtime.TransportRuntime;

import app.store.EventStore;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

@SuppressWarnings({"unchecked"})
public class TransportScheduler implements EventSender {

  // The logger is named after TransportRuntime, so warnings from here appear under that name.
  private static final Logger log = Logger.getLogger(TransportRuntime.class.getName());

  private final Executor executor;
  private final BackendRegistry backendRegistry;
  private final EventStore eventStore;
  private final EventQueue eventQueue;
  private final Resolver callbackQueue;

  public TransportScheduler(
          Executor executor,
          BackendRegistry backendRegistry,
          EventStore eventStore,
          EventQueue eventQueue,
          Resolver callbackQueue) {
    this.executor = executor;
    this.backendRegistry = backendRegistry;
    this.eventStore = eventStore;
    this.eventQueue = eventQueue;
    this.callbackQueue = callbackQueue;
  }

  // Writes the prepared event to the queue before calling the store; the null return lets this
  // method serve as the value-returning lambda given to resolve.
  private Object persistEvent(ErrorReporter event, Event eventInternal) {
    eventQueue.persist(event, eventInternal);
    eventStore.store(event, 1);
    return null;
  }

  private void scheduleEvent(ErrorReporter event, Callback callback, Event eventInternal) {
    try {
      TransportBackend transportBackend = backendRegistry.get(event.getBackendName());

      if (transportBackend == null) {
        String message = String.format("Transport backend '%s' is not registered", event.getBackendName());
        log.warning(message);
        // An unknown backend name ends the work here, so neither prepare nor persistence runs.
        callback.onResult(new IllegalArgumentException(message));
        return;
      }

      Event newInternalEvent = transportBackend.prepare(eventInternal);

      callbackQueue.resolve(() -> this.persistEvent(event, newInternalEvent));

      callback.onResult(null);
    } catch (Exception ex) {
      log.warning("Error scheduling event " + ex.getMessage());
      callback.onResult(ex);
    }
  }

  @Override
  public void send(ErrorReporter event, Event eventInternal, Callback callback) {
    executor.execute(() -> this.scheduleEvent(event, callback, eventInternal));
  }
}
