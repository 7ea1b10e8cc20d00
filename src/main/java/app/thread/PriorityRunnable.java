package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable {

  private final Runnable task;
  private final int priority;

  @Override
  public final void run() {
    // Sets the requested priority before each run, so a value left on a reused thread does not
    // carry into this task.
    Process.setThreadPriority(priority);
    task.run();
  }

  public PriorityRunnable(Runnable task, int priority) {
    this.task = task;
    this.priority = priority;
  }
}
