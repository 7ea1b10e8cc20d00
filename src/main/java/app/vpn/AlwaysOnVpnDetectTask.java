/*
 * Polls, on whatever thread runs it, whether the app holds VPN consent, checking once per second
 * until VpnService.prepare returns null. It then calls the listener exactly once. If the thread is
 * interrupted while sleeping, the loop ends and the listener is not called.
 */
package app.vpn;

import android.net.VpnService;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlwaysOnVpnDetectTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(AlwaysOnVpnDetectTask.class);

    private final AlwaysOnVpnListener listener;

    /**
     * The listener is stored as given and is dereferenced only when the check succeeds.
     */
    public AlwaysOnVpnDetectTask(AlwaysOnVpnListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        LOG.info("AlwaysOnVPNDetectTask.notifyListener START");

        listener.onAlwaysOnVpnDisabled();

        LOG.info("AlwaysOnVPNDetectTask.notifyListener.run END");
    }

    @Override
    public void run() {
        LOG.info("AlwaysOnVPNDetectTask.run START");

        boolean alwaysOnVPNApp;
        LOG.info("AlwaysOnVPNDetectTask.run entering infinite loop for always-on VPN check");
        do {
            LOG.info("AlwaysOnVPNDetectTask.run checking if vpn is permission is granted");
            // VpnService.prepare returns null when the app is already prepared for VPN use and an
            // Intent otherwise, so null maps to true.
            alwaysOnVPNApp = VpnService.prepare(SavvyConnectApplication.getAppContext()) ==null? true: false;

            LOG.info(String.format("AlwaysOnVPNDetectTask.run sees vpn permission %s granted", alwaysOnVPNApp ? "IS" : "IS NOT"));

            if (!alwaysOnVPNApp) {
                try {
                    LOG.info("AlwaysOnVPNDetectTask.run preparing to sleep 1 second");
                    Thread.sleep(1000);

                    LOG.info("AlwaysOnVPNDetectTask.run preparing back from 1 second sleep");
                } catch (InterruptedException e) {
                    LOG.info("AlwaysOnVPNDetectTask.run was interrupted while checking if always-on VPN is disabled");
                    // break leaves alwaysOnVPNApp false, so notifyListener below is skipped.
                    break;
                }
            }
        }
        while (!alwaysOnVPNApp);
        LOG.info(String.format("AlwaysOnVPNDetectTask.run leaving infinite loop for always-on VPN status check, always-on VPN %s disabled", !alwaysOnVPNApp ? "IS NOT" : "IS"));

        if (alwaysOnVPNApp) {
            notifyListener();
        }

        LOG.info("AlwaysOnVPNDetectTask.run DONE");
    }
}
