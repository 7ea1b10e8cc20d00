/*
 * Records which worker classes are registered and attaches a forever-observer to each worker's
 * unique work. Every WorkInfo change is forwarded to that worker's WorkerStatus. The listener list
 * is static, so all registry instances share it, while each instance keeps its own map of
 * registered workers. notifyListeners passes a status to every listener, and getWorkerStatuses
 * builds fresh status reads for each registered class.
 */
package com.dalvador.client.workerstatus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import listener.IWorkStatusChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerStatusRegistry {

  private final static Logger LOG = LoggerFactory.getLogger(WorkerStatusRegistry.class);

  /**
   * Static and synchronized, shared by every registry instance. Iteration must still lock on the
   * list itself.
   */
  private static final List<IWorkStatusChangeListener> listeners = Collections.synchronizedList(new ArrayList<>());
  private final HashMap<Class<? extends LuthWorker>, String> registeredWorkers;

  public WorkerStatusRegistry() {
    registeredWorkers = new HashMap<>();
  }

  private void startObserving(Class<? extends LuthWorker> workerClass, Context context) {
    LOG.info("startObserving START");
    String workerName = LuthWorkManager.simpleNameOf(workerClass);
    LOG.info("Adding observer for worker class " + workerName);
    // Looks up unique work under the worker's simple class name.
    LiveData<List<WorkInfo>> workInfoListLiveData = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(workerName);

    WorkInfoObserver observer = new WorkInfoObserver(workerClass);

    workInfoListLiveData.removeObserver(observer);
    // observeForever is not tied to any lifecycle, so the observer stays attached until removed.
    // LiveData requires this call on the main thread, which is why registerWorker posts it to the
    // main looper.
    workInfoListLiveData.observeForever(observer);

    LOG.info("DONE, Adding observer for worker class " + workerName);
    LOG.info("startObserving DONE");
  }

  public List<WorkerStatus> getWorkerStatuses() {

    List<WorkerStatus> workerStatuses = new ArrayList<>();

    // Order follows HashMap iteration, not registration order. Each getInstance call re-reads the
    // stored data.
    for (Class<? extends LuthWorker> workerClass : getRegisteredWorkers().keySet()) {
      WorkerStatus workerStatus = WorkerStatus.getInstance(workerClass);
      workerStatuses.add(workerStatus);
    }

    return workerStatuses;
  }

  void notifyListeners(WorkerStatus workerStatus) {
    // Holding the list's lock while iterating is required for a Collections.synchronizedList.
    // Listener callbacks run with the lock held.
    synchronized (WorkerStatusRegistry.listeners) {
      for (IWorkStatusChangeListener listener : WorkerStatusRegistry.listeners) {
        listener.onWorkStatusChanged(workerStatus);
      }
    }
  }

  public void registerWorker(Class<? extends LuthWorker> workerClass,
                             String workerName,
                             Context context) {
    LOG.info("registerAsWorker START");
    // A repeat registration is ignored even if it carries a different name; the first name is kept
    // and no second observer is attached.
    if (registeredWorkers.containsKey(workerClass)) {
      LOG.info("Not adding worker class in list and do not attach observer, workerClass is" +
              " already added in list and observing state change event");
    }
    else {
      // The map entry is added at once, while the observer is attached later when the main thread
      // runs the posted task.
      registeredWorkers.put(workerClass, workerName);
      // attach the observer on the main thread
      new Handler(Looper.getMainLooper()).post(() -> observeWorker(workerClass, context));
    }
    LOG.info("registerAsWorker DONE");
  }

  public void addListener(IWorkStatusChangeListener listener) {
    synchronized (WorkerStatusRegistry.listeners) {
      // The contains check stops one listener being added twice and so called twice per change.
      if (listeners.contains(listener) == false) {
        listeners.add(listener);
      }
    }
  }

  private void observeWorker(Class workerClass, Context context) {
    startObserving(workerClass, context);
  }

  public HashMap<Class<? extends LuthWorker>, String> getRegisteredWorkers() {
    return registeredWorkers;
  }

  public void removeListener(IWorkStatusChangeListener listener) {
    // No explicit lock here, since remove on a synchronizedList is itself synchronized.
    listeners.remove(listener);
  }

  private static class WorkInfoObserver implements Observer<List<WorkInfo>> {

    private final Class<? extends LuthWorker> workerClass;

    WorkInfoObserver(Class<? extends LuthWorker> workerClass) {
      this.workerClass = workerClass;
    }

    @Override
    public void onChanged(List<WorkInfo> workInfoList) {
      LOG.info("onChanges START");
      if (!workInfoList.isEmpty()) {
        LOG.info("WorkInfoList is present");
        // Only the first WorkInfo in the list is used.
        WorkInfo workInfo = workInfoList.get(0);

        if (workInfo != null) {
          LOG.info("WorkInfo is present, updating status in shared preference");
          // Assumes the WorkInfo has at least one tag; with none, next() throws
          // NoSuchElementException.
          LOG.info("Worker= " + workInfo.getTags().iterator().next() + " ,Status= " + workInfo.getState().name());
          Log.d("WorkerStatus", "Worker= " + workInfo.getTags().iterator().next() +
                  " ,Status= " + workInfo.getState().name());
          // WorkerStatus saves the new state and notifies listeners through setData.
          WorkerStatus.getInstance(workerClass).updateState(workInfo.getState());

        } else {
          LOG.info("WorkInfo not present, don't get any state change for the worker");
        }
      } else {
        LOG.info("WorkInfoList is empty, don't get any state change for the worker");
      }
      LOG.info("onChanges DONE");
    }
  }
}
