/*
 * Runs doInBackground on a worker thread and sends progress and the final result back to the main
 * thread as handler messages. execute moves the status from PENDING to RUNNING, calls onPreExecute
 * on the calling thread, and queues a FutureTask that wraps the worker callable. The worker posts
 * its result in a finally block, while the FutureTask's done hook posts a null result only if the
 * worker never started. So one result message reaches finish, which picks onCancelled or
 * onPostExecute and then sets FINISHED.
 */
package permission;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance owns its own single-thread executor and runs at most once; the executor is shut
 * down once the task is queued, so its thread ends with the task. Callbacks other than
 * doInBackground run on the main looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final InternalHandler handler = new InternalHandler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        @Override
        public Result call() {
            // Set before doInBackground so that done() knows the worker will post the result
            // itself and does not post a second one.
            taskInvoked.set(true);
            Result result = null;
            try {
                result = doInBackground(params);
                Binder.flushPendingCommands();
            } catch (Throwable tr) {
                // An exception marks the task cancelled, so finish calls onCancelled with a null
                // result; the exception is then rethrown so the FutureTask records it.
                cancelled.set(true);
                throw tr;
            } finally {
                postResult(result);
            }
            return result;
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // get returns at once here because done runs after completion. The value is posted
                // only when the worker never ran.
                postResultIfNotInvoked(get());
            } catch (InterruptedException e) {
                Log.w("AsyncTask", e);
            } catch (CancellationException e) {
                postResultIfNotInvoked(null);
            } catch (Throwable t) {
                cancelled.set(true);
                postResultIfNotInvoked(null);
            }
        }
    };

    public final Status getStatus() {
        return status;
    }

    protected abstract Result doInBackground(Params... paramArray);

    protected void onPreExecute() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Subclasses that override this without calling super skip onFinish.
     */
    protected void onPostExecute(Result result) {
        onFinish();
    }

    protected void onCancelled(Result result) {
    }

    protected void onFinish() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Setting the flag first turns any later publishProgress into a no-op. It also steers
        // finish to onCancelled, even when the FutureTask had already completed and its cancel
        // returns false.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(executor, params);
    }

    @SafeVarargs
    private final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Only PENDING may proceed. A second execute throws with a message for RUNNING or
        // FINISHED, because status is never reset.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        status = Status.RUNNING;
        onPreExecute();
        // params are stored on the worker before the future is queued, so the worker thread reads
        // them after the handoff.
        worker.params = params;
        exec.execute(future);
        executor.shutdown();
        return this;
    }

    @SafeVarargs
    final protected void publishProgress(Progress... values) {
        if (!isCancelled()) {
            handler.obtainMessage(MESSAGE_POST_PROGRESS, new TaskResult<Progress>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // FINISHED is set only after the callback returns, so getStatus reports RUNNING inside
        // onPostExecute and onCancelled.
        status = Status.FINISHED;
    }

    private Result postResult(Result result) {
        handler.obtainMessage(MESSAGE_POST_RESULT, new TaskResult<Result>(this, result)).sendToTarget();
        return result;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get())
            postResult(result);
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class InternalHandler extends Handler {
        InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings({"unchecked"}) final TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                // Results are posted as a one-element varargs array, so a null result still
                // arrives as an array holding null; a null or empty array is treated as a null
                // result.
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    if (result.data != null && result.data.length > 0)
                        result.task.finish(result.data[0]);
                    else
                        result.task.finish(null);
                    break;
                case MESSAGE_POST_PROGRESS:
                    // Progress values are passed on as the same array that was given to
                    // publishProgress.
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        @SafeVarargs
        TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    public enum Status {
        PENDING,  // Indicates that the task has not been executed.
        RUNNING,  // Indicates that the task is running.
        FINISHED, // Indicates that the task has finished.
    }
}
