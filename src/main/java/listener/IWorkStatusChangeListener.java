/*
 * A one-method callback that takes the changed WorkerStatus record as its only argument.
 */
package listener;

import com.dalvador.client.workerstatus.WorkerStatus;

/**
 * Told each time a worker's status record changes.
 */
public interface IWorkStatusChangeListener {
    void onWorkStatusChanged(WorkerStatus workerStatus);
}
