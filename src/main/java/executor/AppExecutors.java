/*
 * One eagerly created instance wraps a single cached thread pool for the whole process, and
 * execute and submit both hand tasks straight to it.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared pool for background work. Several submitted tasks poll until they are
 * cancelled, so the pool grows as needed rather than queueing behind them.
 */
public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();

    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private AppExecutors() {
    }

    public static AppExecutors getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    public Future<?> submit(Runnable runnable) {
        // Unlike execute, this returns a Future that the caller can cancel to stop a polling task.
        return executorService.submit(runnable);
    }
}
