package com.dalvador.client.ui.mainactivity.coreappfeature;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.device.PreferenceKey;
import app.vpn.VpnConnectionState;
import app.vpn.VpnStatusReceiver;

import cert.install.CertInstallerListener;
import certinstall.CertInstallState;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissions;
import com.dalvador.client.openvpn.core.ConnectionLevel;
import com.dalvador.client.openvpn.core.LuthNetworkService;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;
import com.dalvador.client.ui.fragment.prominentdisclosure.AbstractProminentDisclosureFragment;
import com.dalvador.client.ui.fragment.prominentdisclosure.ProminentDisclosureVPNFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the VPN.<br></br><br></br>
 * The start completes once the proxy certificate is installed and the VPN is connected.
 */
public class CoreAppFeatureStartVPN extends AbstractCoreAppFeature
        implements CertInstallerListener {
    /**
     * Held in a field so the same observer reference is passed both when subscribing and when
     * unsubscribing.
     */
    private final Observer<VpnConnectionState> connectionStateObserver =
            this::onConnectionStateChanged;
    private static final Logger logger = LoggerFactory.getLogger(CoreAppFeatureStartVPN.class);
    /**
     * Set by startFeature. While null, neither the connection observer nor onInstallFinished
     * reports anything.
     */
    CoreAppFeatureStatusCallbackInterface callback;

    /** Constructor. */
    CoreAppFeatureStartVPN() {
        //Watches the connection state so that the start is marked
        //successful once the VPN is connected.
        unsubscribeConnectionState();
        // The observer is attached at construction, before startFeature. Connection changes arrive
        // early but are ignored until callback is set.
        subscribeConnectionState();
    }

    private void onConnectionStateChanged(final VpnConnectionState state) {
        logger.info("connectionStateObserver START");
        final ConnectionLevel connectionLevel = state.getLevel();
        logger.info(String.format("connectionStateObserver sees connection status is '%s'", connectionLevel));
        // Completion needs both a callback and LEVEL_CONNECTED; other levels are only logged.
        if (callback != null && ConnectionLevel.LEVEL_CONNECTED.equals(connectionLevel)) {
            logger.info(String.format("connectionStateObserver invoking featureStarted on object of class '%s'", callback.getClass().getSimpleName()));
            callback.onFeatureStartComplete(this, true);
            // Dropped after the first connected report, so neither a later reconnect nor the
            // install's end completes the feature again.
            unsubscribeConnectionState();
            callback = null;
        }
        logger.info("connectionStateObserver DONE");
    }

    //Observables

    /** Starts observing the VPN connection state. */
    private void subscribeConnectionState() {
        VpnStatusReceiver.getConnectionState().observeForever(connectionStateObserver);
    }

    /** Stops observing the VPN connection state. */
    private void unsubscribeConnectionState() {
        VpnStatusReceiver.getConnectionState().removeObserver(connectionStateObserver);
    }

    /**
     * Only isGranted is checked here. When the permissions holder is missing, the feature counts
     * as inactive and the manager completes it at once as a success.
     */
    @Override
    public boolean isActive() {
        logger.info("CoreAppFeatureStartVPN.isActive START");
        FeaturePermissions permissionsHolder =
                SavvyConnectApplication.getFeaturePermissionsManager().getFeaturePermissions();
        //Active only when the VPN permission has been granted
        boolean active = permissionsHolder != null &&
                permissionsHolder.isGranted(FeaturePermissionEnum.VPN);

        logger.info(String.format("CoreAppFeatureStartVPN.isActive DONE, returning '%s'", active));
        return active;
    }

    @Override
    public FeaturePermissionEnum getPermission() {
        return FeaturePermissionEnum.VPN;
    }

    //Accessors

    @Override
    public Class<? extends Fragment> getFragmentClass() {
        return VPNConnectionStatusFragment.class;
    }

    @Override
    public String getName() {
        return "StartVPN";
    }

    @Override
    public Class<? extends AbstractProminentDisclosureFragment> getDisclosureClass() {
        return ProminentDisclosureVPNFragment.class;
    }

    @Override
    public PreferenceKey getRequirement() {
        return PreferenceKey.PROMINENT_DISCLOSURE_VPN;
    }

    @Override
    public void startFeature(final CoreAppFeatureStatusCallbackInterface completionHandler) {
        logger.info("CoreAppFeatureStartVPN.startFeature START");
        // Nothing completes here. The start finishes later, from onInstallFinished or from the
        // connection observer once the VPN reports connected.
        this.callback = completionHandler;
        VPNConnectionStatusFragment.addCertificateInstallerListener(this);
        logger.info("CoreAppFeatureStartVPN.startFeature DONE");
    }

    /**
     * False makes this a foreground feature: the background loop ignores it and the foreground
     * sequence does not skip it as background-only.
     */
    @Override
    protected boolean isBackgroundOnly() {
        return false;
    }

    /**
     * Method that gets called when the proxy certificate install state is updated.
     * Only logs the state.
     *
     * @param state The current state of the certificate installation.
     */
    @Override
    public void onInstallProgress(final CertInstallState state) {
        logger.info(String.format("updateProxyCertInstallState START state '%s'", state));
    }

    /**
     * On install completion, sets the start of the core software module feature to
     * complete. The feature start could have succeeded or failed.
     *
     * @param state The state of the certificate.
     */
    @Override
    public void onInstallFinished(CertInstallState state) {
        logger.info(String.format("onProxyCertInstallComplete START for state '%s'", state));

        boolean featureStartWasSuccessful = state.installWasSuccessful();
        logger.info(String.format("onProxyCertInstallComplete sees cert install %s", featureStartWasSuccessful ?
                "WAS SUCCESSFUL" : "FAILED"));

        if (callback == null) {
            logger.info("onProxyCertInstallComplete sees mCallback is null, could not deliver success or failure result");
            return;
        }

        // A failed install reports failure, which the manager answers by moving on to the next
        // feature. Either report here is the only one: the connection observer is dropped.
        if (!featureStartWasSuccessful) {
            logger.info("onProxyCertInstallComplete notifying callback of failed start");
            unsubscribeConnectionState();
            callback.onFeatureStartComplete(this, false);
            callback = null;
        } else {
            final ConnectionLevel connectionLevel = LuthNetworkService.getLastLevel();
            // A successful install with the VPN not yet connected reports nothing here; completion
            // is left to the connection observer.
            if (connectionLevel.equals(ConnectionLevel.LEVEL_CONNECTED)) {
                logger.info("onProxyCertInstallComplete sees VPN is already connected, notifying callback of successful start");
                unsubscribeConnectionState();
                callback.onFeatureStartComplete(this, true);
                callback = null;
            }
        }

        logger.info(String.format("onProxyCertInstallComplete DONE for state '%s'", state));
    }
}
