package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable {

  private final Runnable task;

  @Override
  public final void run() {
    // Resets the priority before each run, so a value left on a reused thread does not carry into
    // this task.
    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    task.run();
  }

  // The requested priority is not applied; the task always runs at the default priority.
  public PriorityRunnable(Runnable task, int priority) {
    this.task = task;
  }
}
