/*
 * Builds VPN profiles from the execution environment active at call time, always on OpenVPN's
 * default port, and records each one in the log and as a user interaction event.
 */
package app.vpn;

import com.dalvador.client.SavvyConnectApplication;

import app.environment.ExecutionEnvironment;
import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the VPN profile: the VPN server is the active environment's, so choosing another
 * environment (server) gives the next profile another server.
 */
public class VpnProfileManager {
    private static final Logger LOG = LoggerFactory.getLogger(VpnProfileManager.class);
    private static final VpnProfileManager instance = new VpnProfileManager();

    private VpnProfileManager() {
    }

    public static VpnProfileManager getInstance() {
        return instance;
    }

    /** A profile for the active environment's VPN server. */
    public VpnProfile prepareVpnProfile() {
        ExecutionEnvironment environment = SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment();
        // The environment name becomes the profile name, so the configuration's comment line and
        // the logged event both carry it.
        VpnProfile profile = new VpnProfile(environment.getName(), environment.getVpnServerHost(), VpnProfile.DEFAULT_PORT);
        LOG.info(String.format("prepareVpnProfile prepared '%s'", profile));
        // The event's detail is the profile name only, not the server host.
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.VPN_PROFILE_GENERATED, profile.getName());
        return profile;
    }
}
