/*
 * Lazily created process-wide holder that reads and writes per-worker values through
 * PreferenceUtil. The next allowed run time is keyed by the fully qualified class name plus
 * "_next_run_time", and a status string by "status_" plus the simple class name. LuthWorkManager
 * writes the run time when it schedules and reads it in isAllowedToExecuteTask.
 */
package com.dalvador.client.workmanager;

import androidx.work.ListenableWorker;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.workerstatus.WorkerStatus;

import app.time.PreferenceUtil;

public class WorkerSharedPrefs {
    private static WorkerSharedPrefs instance;

    public static WorkerSharedPrefs getInstance() {
        if (instance == null) {
            instance = new WorkerSharedPrefs();
        }
        return instance;
    }

    private WorkerSharedPrefs() {
    }

    private String getClassName(Class<? extends ListenableWorker> workerClass) {
        return workerClass.getName();
    }

    private String getSimpleClassName(Class<? extends ListenableWorker> workerClass) {
        return workerClass.getSimpleName();
    }

    public long getNextRunTime(Class<? extends ListenableWorker> workerClass) {
        // A value of -1 means no run has been scheduled for this class yet, and
        // isAllowedToExecuteTask treats it as not allowed.
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), getClassName(workerClass) + "_next_run_time", -1L);
    }

    public void scheduleNextRun(Class<? extends ListenableWorker> workerClass, long delayInSeconds) {
        // Example: a delay of 3600 seconds requested at 1,000,000 ms stores 4,600,000.
        long nextRunTime = System.currentTimeMillis() + delayInSeconds * 1000L;
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), getClassName(workerClass) + "_next_run_time", nextRunTime);
    }

    public String getStatus(Class<? extends ListenableWorker> workerClass) {
        // Returns null when no status has ever been saved.
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), "status_" + getSimpleClassName(workerClass), null);
    }

    public void saveStatus(Class<? extends ListenableWorker> workerClass, WorkerStatus status) {
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), "status_" + getSimpleClassName(workerClass), status.toString());
    }
}
