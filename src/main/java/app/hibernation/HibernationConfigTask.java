/*
 * Activation step that asks the hibernation monitor for its configuration and returns the result
 * as the step's output. The three event getters give fixed InteractionEvent values for the
 * requested, received and error stages. The listener passed to the constructor goes straight to
 * the base step class.
 */
package app.hibernation;

import app.interaction.InteractionEvent;

import com.dalvador.client.ui.fragment.activationstep.AbstractActivationStepAsyncTask;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateChangeListener;
import com.dalvador.core.service.mobile.domain.HibernationConfigProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration task for fetching settings that define the use of hibernation.
 *
 */
public class HibernationConfigTask extends AbstractActivationStepAsyncTask {
    private static final Logger log = LoggerFactory.getLogger(HibernationConfigTask.class);

    /**
     * Monitor queried on each obtainConfig call; the task keeps no other state.
     */
    private final HibernationMonitor service;

    public HibernationConfigTask(HibernationMonitor service, ActivationStepStateChangeListener listener) {
        super(listener);
        this.service = service;
    }

    @Override
    public Object obtainConfig() {
        log.info("executeStep START");
        HibernationConfigProperties hibernationProperties = service.fetchConfiguration(true);
        // The null check keeps toString off a missing result; a null configuration is logged as
        // 'null' and is still returned.
        log.info(String.format("executeStep DONE, returning '%s'", hibernationProperties == null ? null : hibernationProperties.toString()));
        return hibernationProperties;
    }

    @Override
    public InteractionEvent getErrorEvent() {
        return InteractionEvent.HIBERNATION_CONFIG_REQUEST_ERROR;
    }

    @Override
    public InteractionEvent getInteractionEvent() {
        return InteractionEvent.HIBERNATION_CONFIG_REQUESTED;
    }

    @Override
    public InteractionEvent getCompleteEvent() {
        return InteractionEvent.HIBERNATION_CONFIG_RECEIVED;
    }
}
