/*
 * Fills in the abstract activation step with one config fetch and three fixed event constants. The
 * step listener goes straight to the base constructor, and the service is kept for obtainConfig,
 * which asks it for the config on every call.
 */
package app.vpn;

import com.dalvador.client.ui.fragment.activationstep.AbstractActivationStepAsyncTask;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateChangeListener;
import com.dalvador.client.vpnconnectionconfig.VPNConnectionConfig;

import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation step that requests the VPN connection config. It reports the requested, received and
 * error interaction events.
 */
public class VpnConfigRequestTask extends AbstractActivationStepAsyncTask {

    private static final Logger LOG = LoggerFactory.getLogger(VpnConfigRequestTask.class);

    /**
     * Each obtainConfig call goes to this service afresh; this class caches nothing between calls.
     */
    private final VpnConfigService configService;
    private final boolean retryOnFailure = false;

    /**
     * Neither argument is checked for null here.
     */
    public VpnConfigRequestTask(VpnConfigService configService, ActivationStepStateChangeListener stepStateChangeListener) {
        super(stepStateChangeListener);
        this.configService = configService;
    }

    @Override
    public Object obtainConfig() {
        LOG.info("doInBackground GETTING VPN connection config from VPNConnectionConfigManager");

        LOG.info("doInBackground requesting vpn connection config manager start");
        // The result may be null. It is logged as "null" and returned to the base task unchanged.
        VPNConnectionConfig config =  configService.getConfig(true);
        // The config's own toString is logged as is.
        LOG.info(String.format("doInBackground DONE, returning '%s'", config == null ? "null" : config.toString()));
        return config;
    }
    /**
     * Each event getter returns a fixed constant, so every instance of this step reports the same
     * three events.
     */
    @Override
    public InteractionEvent getErrorEvent(){
        return InteractionEvent.VPN_CONNECTION_CONFIG_REQUEST_ERROR;}

    @Override
    public InteractionEvent getInteractionEvent(){
        return InteractionEvent.VPN_CONNECTION_CONFIG_REQUESTED;}

    @Override
    public InteractionEvent getCompleteEvent(){
        return InteractionEvent.VPN_CONNECTION_CONFIG_RECEIVED;}
}
