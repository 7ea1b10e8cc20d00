/*
 * Base for one step of device activation: execute checks isActive and either runs the step on the
 * UI thread or finishes it at once with no failure message. Each subclass reports its outcome
 * through done, which passes the step and its message to the listener.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActivationStep implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractActivationStep.class);

    protected final String stepName;
    protected final ActivationStepListener listener;

    protected AbstractActivationStep(String stepName, ActivationStepListener listener)
    {
        this.stepName = stepName;
        this.listener = listener;
    }

    public abstract boolean isActive();

    public void execute(Activity activity)
    {
        logger.info(String.format("executeOnThread START for '%s'", stepName));

        if(isActive())
        {
            logger.info(String.format("executeOnThread sees step '%s' is active, executing it on a thread", stepName));
            // runOnUiThread runs this step at once when already on the UI thread, otherwise posts
            // it.
            activity.runOnUiThread(this);
        }
        else
        {
            logger.info(String.format("executeOnThread sees step '%s' is NOT active", stepName));
            // An inactive step counts as finished without error, so the listener can move on.
            done(null);
        }
        logger.info(String.format("executeOnThread DONE for '%s'", stepName));
    }

    public void done(String failureMessage)
    {
        listener.onStepFinished(this, failureMessage);
    }

    public abstract String getSuccessMessage();
    public abstract String getProgressMessage();

    @Override
    public String toString()
    {
        return stepName;
    }
}
