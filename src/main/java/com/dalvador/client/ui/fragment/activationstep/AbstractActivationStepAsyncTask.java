/*
 * Runs one activation step in the background and walks it through its states: it publishes
 * STARTING and IN_PROGRESS with short pauses, logs the step's interaction event, asks the subclass
 * for its config, and publishes COMPLETE or FAILED. Subclasses supply the config fetch and the
 * three events. Listeners get each published state and then the final result, unless the task has
 * been cancelled.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.os.Bundle;

import com.dalvador.client.SavvyConnectApplication;

import app.interaction.InteractionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.BackgroundTask;

public abstract class AbstractActivationStepAsyncTask extends BackgroundTask<Bundle, ActivationStepStateEnum, ActivationStepStateEnum>
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractActivationStepAsyncTask.class);

    /**
     * A synchronized list still needs a lock on the list itself while iterating, which both notify
     * loops take.
     */
    private final List<ActivationStepStateChangeListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public AbstractActivationStepAsyncTask(ActivationStepStateChangeListener initialListener)
    {
        listeners.add(initialListener);
    }

    public abstract Object obtainConfig();
    public abstract InteractionEvent getInteractionEvent();
    public abstract InteractionEvent getErrorEvent();
    public abstract InteractionEvent getCompleteEvent();

    @Override
    protected void onProgressUpdate(ActivationStepStateEnum... values)
    {
        // Only the first value is read; doInBackground publishes one state per call.
        ActivationStepStateEnum result = values[0];
        logger.info(String.format("onProgressUpdate '%s'", result));
        if (isCancelled()) {
            logger.info("onProgressUpdate not notifying listeners because task has been cancelled");
        }
        else
        {
            synchronized (listeners) {
                for (ActivationStepStateChangeListener listener : listeners) {
                    listener.onStepStateChange(result);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(ActivationStepStateEnum activationStepState)
    {
        logger.info(String.format("onPostExecute received state '%s'", activationStepState));
        // A cancelled task stays silent, so listeners get no completion call at all.
        if (isCancelled()) {
            logger.info("onPostExecute not notifying listeners because task has been cancelled");
        }
        else
        {
            synchronized (listeners) {
                for (ActivationStepStateChangeListener listener : listeners) {
                    listener.onActivationStepComplete(activationStepState);
                }
            }
        }
    }

    protected void pause(int millis)
    {
        try {
            // An interrupt cuts the pause short and is only printed; the step carries on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ActivationStepStateEnum doInBackground(Bundle... params)
    {
        logger.info("doInBackground publishing progress START");

        ActivationStepStateEnum result = ActivationStepStateEnum.STARTING;
        publishProgress(result);
        pause(300);

        result = ActivationStepStateEnum.IN_PROGRESS;
        publishProgress(result);
        logger.info("doInBackground publishing progress IN PROGRESS");
        pause(300);


        logger.info("doInBackground downloading VPN connection config");

        // Stays null if the task was cancelled before fetching, so that case is also reported as
        // FAILED with an error event.
        Object config = null;
        // Keeps the later null-config branch from logging a second error event without the
        // exception detail.
        boolean errorEventLogged = false;
        try
        {
            if(!isCancelled())
            {
                logger.info(String.format("doInBackground logging '%s' user interaction event", getInteractionEvent()));
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(getInteractionEvent(), "");
                config = obtainConfig();
            }
        }
        catch(Exception ex)
        {
            // After an exception, config is still null; the error event logged here with its
            // detail is the only one.
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(getErrorEvent(), ex.getMessage());
            errorEventLogged = true;
            logger.error(String.format("Caught exception requesting mobile service accessibility config : '%s'", ex.getMessage()));
        }

        if(config == null)
        {
            if (!errorEventLogged)
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(getErrorEvent(), "");
            logger.error("doInBackground unable to obtain VPN connection config");

            result = ActivationStepStateEnum.FAILED;
            publishProgress(result);
        }
        else
        {
            // Cancellation after a successful fetch leaves the result at IN_PROGRESS and logs no
            // completion event.
            if(!isCancelled())
            {
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(getCompleteEvent(), "");
                logger.info(String.format("doInBackground got step result '%s'", config));

                result = ActivationStepStateEnum.COMPLETE;
                publishProgress(result);
            }
        }
        // Without cancellation the task sleeps 300 ms three times, so it takes at least 900 ms
        // plus the fetch.
        pause(300);
        return result;
    }
}
