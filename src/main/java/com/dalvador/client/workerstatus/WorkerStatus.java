/*
 * Tracks each worker's schedule, last run and run counts, persisting them as JSON through
 * WorkerSharedPrefs. getInstance keeps one object per worker simple name in a static map and
 * re-reads the stored JSON on every call. The mutators change fields and then call setData, which
 * saves the object and notifies the work-status manager's listeners. A typical cycle: scheduleWork
 * fills the next-run fields, and updateState with a finished state moves them into the prior-run
 * fields and counts the run. getData parses the same keys toString writes, so the two must stay in
 * step.
 */
package com.dalvador.client.workerstatus;

import androidx.annotation.Keep;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.WorkerSharedPrefs;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import androidx.work.WorkInfo;

import app.time.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class WorkerStatus {

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private final static Logger LOG = LoggerFactory.getLogger(WorkerStatus.class);

  /**
   * Keyed by simple class name, so two worker classes with the same simple name share one
   * instance.
   */
  private static final Map<String, WorkerStatus> workerStatusInstances = new HashMap<>();

  private int interval;

  private WorkInfo.State nextState;
  private WorkInfo.State priorState;
  private String nextScheduledTime = "";
  private String nextStartTime = "";
  private String priorScheduledTime = "";
  private String priorStartTime = "";
  private long priorExecutionTime = 0;
  private long totalExecutionTime = 0;
  private int metricsCompletedRuns = 0;
  private int metricsSuccessfulRuns = 0;
  /**
   * Marked transient, so serializers that honour the modifier (Gson does by default) skip it.
   */
  private transient Class<? extends LuthWorker> workerClass;

  private String workerName;

  private WorkerStatus() {

  }

  private WorkerStatus(Class<? extends LuthWorker> workerClass) {
    this.workerClass = workerClass;
    this.workerName = LuthWorkManager.simpleNameOf(workerClass);
    LOG.info("Creating new instance for " + workerName);

    // On first creation, the current default values are saved so an entry exists before reading.
    // Because this goes through setData, listeners are notified too.
    if (WorkerSharedPrefs.getInstance().getStatus(this.workerClass) == null) {
      setData(); // Initial save
    }
    // Overwrites the defaults with whatever is stored.
    getData();
  }

  private void getData() {
    LOG.info("getData START");
    try {
      LOG.info(String.format("getData getting data from shared preference for worker '%s'",
              workerName));
      String savedStateJsonStr = WorkerSharedPrefs.getInstance().getStatus(this.workerClass);
      LOG.info(String.format("getData got data from shared preference for worker '%s': '%s'",
              workerName, savedStateJsonStr));
      // A null or empty stored string leaves every field at its current value.
      if (savedStateJsonStr != null && savedStateJsonStr.length() != 0) {
        JSONObject jsonObject = new JSONObject(savedStateJsonStr);
        // Each getInt, getLong and getString throws JSONException if its key is missing. The catch
        // below then stops the load, leaving fields read so far updated and the rest unchanged.
        interval = jsonObject.getInt("interval");
        // Absent or empty state keys leave the field unchanged.
        if (jsonObject.has("next_state") && !jsonObject.getString("next_state").isEmpty()) {
          // valueOf throws IllegalArgumentException for an unknown state name, which the generic
          // catch also absorbs.
          nextState = WorkInfo.State.valueOf(jsonObject.getString("next_state"));
        }
        nextScheduledTime = jsonObject.getString("next_scheduledTime");
        nextStartTime = jsonObject.getString("next_startTime");
        if (jsonObject.has("prior_state") && !jsonObject.getString("prior_state").isEmpty()) {
          priorState = WorkInfo.State.valueOf(jsonObject.getString("prior_state"));
        }
        priorScheduledTime = jsonObject.getString("prior_scheduledTime");
        priorStartTime = jsonObject.getString("prior_startTime");
        priorExecutionTime = jsonObject.getLong("prior_executionTime");
        metricsCompletedRuns = jsonObject.getInt("metrics_completedRuns");
        metricsSuccessfulRuns = jsonObject.getInt("metrics_successfulRuns");
        totalExecutionTime = jsonObject.getLong("total_executionTime");
      } else {
        LOG.info("No data for worker " + workerName + " yet available in shared preferences");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      LOG.error(String.format("getData caught exception getting data from shared preferences for worker '%s': '%s'",
              workerName, ex.getMessage()));
    }
    LOG.info("getData DONE");
  }

  public int getInterval() {
    return interval;
  }

  /**
   * Average run time in seconds, computed as total milliseconds divided by successful runs.
   * Example: total 4500 over 3 successes gives 1500 ms, returned as "1.500". With no successful
   * runs the total itself is used.
   */
  public String getMetrics_avgExecutionTime() {
    float avgExecutionTime = (float) totalExecutionTime;
    if (metricsSuccessfulRuns != 0) {
      avgExecutionTime = (float) totalExecutionTime / (float) metricsSuccessfulRuns;
    }

    // Convert in to secs but would be good to have precision up to 3 places,fit float variable is
    // used as Divisor
    float avgExecutionTimeInSec = avgExecutionTime;
    if (avgExecutionTime != 0) {
      avgExecutionTimeInSec = avgExecutionTime / 1000f;
    }

    // show only three decimal places
    return String.format(Locale.getDefault(),"%.3f", avgExecutionTimeInSec);
  }

  public int getMetricsCompletedRuns() {
    return metricsCompletedRuns;
  }

  public int getMetricsSuccessfulRuns() {
    return metricsSuccessfulRuns;
  }

  public String getNextScheduledTime() {
    return nextScheduledTime;
  }

  public String getNextStartTime() {
    return nextStartTime;
  }

  public WorkInfo.State getNextState() {
    return nextState;
  }

  /**
   * Treats the stored value as milliseconds, so 2345 becomes "2.345", formatted with the default
   * locale.
   */
  public String getPriorExecutionTime() {
    // Convert in to secs but would be good to have precision up to 3 places,fit float variable is
    // used as Divisor
    float priorExecutionTimeInSec = priorExecutionTime;
    if (priorExecutionTime != 0) {
      priorExecutionTimeInSec = priorExecutionTime / 1000f;
    }

    // show only three decimal places
    return String.format(Locale.getDefault(), "%.3f", priorExecutionTimeInSec);
  }

  public String getPriorScheduledTime() {
    return priorScheduledTime;
  }

  public String getPriorStartTime() {
    return priorStartTime;
  }

  public WorkInfo.State getPriorState() {
    return priorState;
  }

  public Class<?> getWorkerClass() {
    return workerClass;
  }

  /**
   * Creates the instance on first request, then refreshes it from shared preferences on every
   * call. On the first call the data is therefore read twice, once in the constructor and once
   * here.
   */
  public static WorkerStatus getInstance(Class<? extends LuthWorker> workerClass) {
    String workerName = LuthWorkManager.simpleNameOf(workerClass);
    if (!workerStatusInstances.containsKey(workerName)) {
      workerStatusInstances.put(workerName, new WorkerStatus(workerClass));
    }
    workerStatusInstances.get(workerName).refresh(); //Refresh data - get from shared preference
    return workerStatusInstances.get(workerName);
  }

  /**
   * Saves before notifying, so a listener that calls getInstance, which re-reads the stored data,
   * sees the new values.
   */
  private void setData() {
    LOG.info("setData, store worker stats in shared preference and notify listeners about change" +
            " of worker stats");
    WorkerSharedPrefs.getInstance().saveStatus(workerClass, this);
    SavvyConnectApplication.getWorkStatusManager().notifyListeners(this);
  }

  public void refresh() {
    LOG.info("refresh worker status data, retrieve data from shared preference");
    getData();
  }


  /**
   * Clears only the prior-run fields and the metrics. The interval and next-run fields are kept.
   */
  public void resetMetricsHistory() {
    LOG.info("resetMetrics START");
    priorState = null;
    priorScheduledTime = "";
    priorStartTime = "";
    priorExecutionTime = 0;
    metricsCompletedRuns = 0;
    metricsSuccessfulRuns = 0;
    totalExecutionTime = 0;

    setData();
    LOG.info("resetMetrics DONE");
  }

  /**
   * nextScheduledTime is now and nextStartTime is now plus interval seconds. Example: an interval
   * of 900 at 10:00:00 gives a start of 10:15:00.
   */
  public void scheduleWork(int interval) {
    LOG.info("scheduleWork, update Next Run data for worker " + workerName + " with interval of " +
            interval);

    this.interval = interval;
    nextState = WorkInfo.State.ENQUEUED;
    nextScheduledTime = TimestampFormatter.format(DATE_FORMAT, Calendar.getInstance().getTime());

    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, interval);
    nextStartTime = TimestampFormatter.format(DATE_FORMAT, calendar.getTime());

    setData();
    LOG.info("scheduleWork DONE");
  }

  /**
   * Overwrites the last run time and adds the value to the running total, which the average getter
   * divides by successful runs.
   */
  public void setExecutionTime(long value) {

    LOG.info("store execution time in shared preference");
    priorExecutionTime = value;
    totalExecutionTime += value;
    setData();
    LOG.info("store execution time in shared preference DONE");
  }

  @Override
  public String toString() {
    LOG.info("toString, preparing json string for the WorkerStatus");
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("worker_name", workerName);

      jsonObject.put("interval", interval);
      jsonObject.put("next_scheduledTime", nextScheduledTime);
      jsonObject.put("next_startTime", nextStartTime);
      // A null state is written as an empty string, which getData skips, leaving its field as it
      // was.
      jsonObject.put("next_state", nextState != null ? nextState.name() : "");

      if (priorState != null) {
        jsonObject.put("prior_state", priorState.name());
      }
      else {
        jsonObject.put("prior_state", "");
      }
      jsonObject.put("prior_scheduledTime", priorScheduledTime);
      jsonObject.put("prior_startTime", priorStartTime);
      jsonObject.put("prior_executionTime", priorExecutionTime);

      jsonObject.put("metrics_completedRuns", metricsCompletedRuns);
      jsonObject.put("metrics_successfulRuns", metricsSuccessfulRuns);
      jsonObject.put("total_executionTime", totalExecutionTime);

    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
      LOG.error("Could not generate json string for WorkerStatus. Error: " +
              jsonException.getMessage());
    }
    LOG.info("toString DONE");

    // If a put failed, only the keys added before the failure appear in the string.
    return jsonObject.toString();
  }

  /**
   * Finished states (SUCCEEDED, FAILED, CANCELLED) copy the next-run times into the prior fields,
   * clear the next fields and count a completed run; only SUCCEEDED also counts as successful.
   * Example: one succeeded run and one failed run give completed 2 and successful 1. Unfinished
   * states only replace nextState. workState must be non-null, since its name is read for logging.
   */
  public void updateState(WorkInfo.State workState) {
    LOG.info("updateState, update worker data based on worker state and store in shred preference");
    LOG.info("updating status, worker: " + workerName + " Status: " + workState.name());

    if (workState.isFinished()) {  //execution is done, so we can set all the prior values and reset next values
      priorState = workState;
      priorScheduledTime = nextScheduledTime;
      priorStartTime = nextStartTime;

      nextScheduledTime = "";
      nextStartTime = "";
      nextState = null;

      metricsCompletedRuns++;

      if (workState == WorkInfo.State.SUCCEEDED) {
        metricsSuccessfulRuns++;
      }
    }

    else {
      nextState = workState;
    }

    setData();
    LOG.info("updateState DONE");
  }
}
