/*
 * Activation step that fetches the accessibility configuration through a shared
 * AccessibilityConfigManager and tells the async-task base which interaction events mark the
 * request, its completion and its failure.
 */
package app.accessibility;

import com.dalvador.client.accessibility.config.AccessibilityConfig;
import com.dalvador.client.ui.fragment.activationstep.AbstractActivationStepAsyncTask;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateChangeListener;

import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessibilityConfigStep extends AbstractActivationStepAsyncTask {

	private static final Logger LOG = LoggerFactory.getLogger(AccessibilityConfigStep.class);
	private final AccessibilityConfigManager manager;
	
	public AccessibilityConfigStep(AccessibilityConfigManager manager, ActivationStepStateChangeListener stateChangeListener) {
		super(stateChangeListener);
		this.manager = manager;
	}

	@Override
	public Object obtainConfig() {
		LOG.info("executeStep START");

		// This passes true to getConfig, while the accessibility-state callback passes false.
		AccessibilityConfig config = manager.getConfig(true);

		// The null check keeps this log line from failing when no config came back; the config,
		// possibly null, is then returned to the base task.
		LOG.info(String.format("executeStep DONE, returning '%s'", config == null ? null : config.toString()));

		return config;
	}

	@Override
	public InteractionEvent getErrorEvent() {
		return InteractionEvent.ACCESSIBILITY_CONFIG_REQUEST_ERROR;
	}

	@Override
	public InteractionEvent getInteractionEvent() {
		return InteractionEvent.ACCESSIBILITY_CONFIG_REQUESTED;
	}

	@Override
	public InteractionEvent getCompleteEvent() {
		return InteractionEvent.ACCESSIBILITY_CONFIG_RECEIVED;
	}

}
