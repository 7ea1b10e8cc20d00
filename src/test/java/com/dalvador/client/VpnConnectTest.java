/*
 * Checks VPN setup from MainActivity through to the connected status screen, using the VpnTest
 * helpers to activate the device, install the proxy certificate and accept the VPN consent. The
 * tests cover the happy path after the disclosure, a failed config download followed by a retry,
 * and setting a screen lock before installing the certificate in Settings. The tunnel is checked
 * through TunnelStandIn.established and the user certificate store through AndroidCaStoreStandIn.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;
import com.dalvador.client.ui.fragment.permissionrequest.InstallCertificateFragment;
import com.dalvador.client.ui.fragment.prominentdisclosure.ProminentDisclosureVPNFragment;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import activation.DeviceActivationManager;
import backend.BackendStandIn;
import cert.install.CertUtils;
import device.AndroidCaStoreStandIn;
import device.TunnelStandIn;

/** The VPN disclosure and start, connecting the VPN, and my recent activity. */
public class VpnConnectTest extends VpnTest {

    @Test
    public void connectsAfterTheDisclosureAndOpensRecentActivity() throws Exception {
        // With false, the disclosure screen comes first and needs the Sure press below; the other
        // tests pass true and go straight to the VPN steps.
        activatedForVpn(false);
        proxyCertificateInstalled();
        MainActivity activity = launch();
        await("the VPN disclosure", () -> displayed(activity) instanceof ProminentDisclosureVPNFragment);
        activity.findViewById(R.id.sure_button_id).performClick();
        consentToVpnWhenAsked(activity);
        awaitStatus(activity, R.string.connected);
        // A duration other than 0:00:00 shows the connected timer is running.
        await("a connected time", () -> !text(activity, R.id.metrics_duration_id).equals("0:00:00"));

        assertTrue(displayed(activity) instanceof VPNConnectionStatusFragment);
        // No traffic has passed yet, so both counters read zero.
        assertEquals("0.0 MB", text(activity, R.id.metrics_sent_id));
        assertEquals("0.0 MB", text(activity, R.id.metrics_received_id));
        assertEquals("10.8.0.2/24", TunnelStandIn.established.addresses.get(0));
        // The app's own package is left out of the tunnel, so its own traffic does not go through
        // the VPN.
        assertTrue(TunnelStandIn.established.disallowedApps.contains(context.getPackageName()));
        activity.findViewById(R.id.show_recent_activity_link).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The recent-activity page carries the device id as a query parameter, and the next assert
        // checks that the server answers it with 200.
        assertEquals("http://localhost:8089/local/pages/recent-activity?deviceId=" + DeviceActivationManager.getDeviceID(), page.getDataString());
        assertEquals(200, ((HttpURLConnection) new URL(page.getDataString()).openConnection()).getResponseCode());
    }

    @Test
    public void failedConfigDownloadShowsItsMessageAndRetries() throws Exception {
        activatedForVpn(true);
        proxyCertificateInstalled();
        // Only the first config download fails, so the retry that follows succeeds.
        BackendStandIn.failNext("vpn/connectionConfig", 500, 1);
        MainActivity activity = launch();
        await("the retry button", () -> visible(activity, R.id.retry_connection_button_id));

        // The status text names the config setup failure while the retry button is shown.
        assertEquals(activity.getString(R.string.connection_configuration_setup_failed), text(activity, R.id.connection_status));
        activity.findViewById(R.id.retry_connection_button_id).performClick();
        consentToVpnWhenAsked(activity);
        awaitStatus(activity, R.string.connected);
    }

    @Test
    public void screenLockThenCertificateInstalledInSettingsLetTheVpnConnect() throws Exception {
        activatedForVpn(true);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // With no screen lock, setup stops at the button that asks for one.
        shadowOf(keyguard).setIsDeviceSecure(false);
        MainActivity activity = launch();
        await("the screen lock button", () -> visible(activity, R.id.setup_screen_lock_button_id));
        activity.findViewById(R.id.setup_screen_lock_button_id).performClick();
        shadowOf(keyguard).setIsDeviceSecure(true);
        // The screen lock is set first, and then RESULT_OK is delivered to the activity started
        // for result, as if the user returned from setting it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await("the certificate screen", () -> displayed(activity) instanceof InstallCertificateFragment);
        activity.findViewById(R.id.sure_button_id).performClick();
        // The install step sends the user to a Settings screen; the started activities are polled
        // until one has a Settings action.
        await("Settings", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && String.valueOf(started.getAction()).startsWith("android.settings.");
        });

        // The user installs, in Settings, the certificate the app downloaded
        String certName = SavvyConnectApplication.getVpnConnectionConfigManager().getCertificateName();
        // The user installs the certificate file the app downloaded, by its configured name, so
        // the VPN can then connect.
        AndroidCaStoreStandIn.installByUser(Files.readAllBytes(CertUtils.getDownloadedCertFile(certName).toPath()));
        consentToVpnWhenAsked(activity);
        awaitStatus(activity, R.string.connected);
        assertTrue(displayed(activity) instanceof VPNConnectionStatusFragment);
    }
}
