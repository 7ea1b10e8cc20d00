/*
 * Drives the VPN status screen end to end on the simulated device of VpnTest. Each test first
 * connects through connect(), then acts as the user or the system would: it taps pause and
 * confirms the dialog, changes the reported network, picks another server in the spinner, or sends
 * boot and idle broadcasts. It then waits through await or awaitStatus, which keep pumping started
 * services until the screen text or the tunnel record changes. passTime moves only the main
 * looper's clock, so countdowns advance without real waiting.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.widget.Spinner;

import com.dalvador.client.openvpn.core.ConnectionLevel;
import com.dalvador.client.openvpn.core.LuthNetworkService;
import com.dalvador.client.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import backend.BackendStandIn;
import device.TunnelStandIn;

/** Pause and resume, the VPN screen's server switch and the device events. */
public class VpnPauseTest extends VpnTest {

    @Test
    public void pauseCountsDownAndResumesByHand() throws Exception {
        MainActivity activity = connect();
        activity.findViewById(R.id.pause_resume_vpn_id).performClick();
        confirmDialog();
        awaitStatus(activity, R.string.connection_paused_by_user);
        passTime(Duration.ofSeconds(2));
        // The pattern takes any seconds digit after 0:04:5, so the check does not depend on the
        // exact tick at which the label refreshes after the two simulated seconds.
        await("the countdown", () -> text(activity, R.id.connection_status_reason).matches("Reconnecting in 0:04:5\\d"));

        // The same button resumes, and resuming also waits for a confirmation dialog before the
        // VPN reconnects.
        activity.findViewById(R.id.pause_resume_vpn_id).performClick();
        confirmDialog();
        awaitStatus(activity, R.string.connected);
    }

    @Test
    public void networkLossPausesAndItsReturnResumes() throws Exception {
        MainActivity activity = connect();
        setNetworkConnected(false, false);
        // Unlike setup, the lost network is broadcast without sticky. The clock then moves 20
        // seconds, so main-looper work delayed by up to that long runs before the status is
        // awaited.
        passTime(Duration.ofSeconds(20));
        awaitStatus(activity, R.string.vpn_no_internet_connection);

        // No user action follows here: the returning network alone has to bring the status back to
        // connected.
        setNetworkConnected(true, false);
        awaitStatus(activity, R.string.connected);
    }

    @Test
    public void otherServerReconnectsToItsHost() throws Exception {
        MainActivity activity = connect();
        ((Spinner) activity.findViewById(R.id.execution_environments_spinner)).setSelection(1);
        pump();
        confirmDialog();
        // TunnelStandIn keeps the Builder session of the last established tunnel, so "Local 2"
        // shows that the second server's tunnel was built, not merely that the status reads
        // connected again.
        await("the tunnel to the other server", () -> "Local 2".equals(TunnelStandIn.established.session));
        awaitStatus(activity, R.string.connected);

        // events are sent one at a time in the background
        await("the profile event at the other server", () -> BackendStandIn.received("events/log").stream()
                .anyMatch(event -> event.getEnv().equals("local2") && event.getJson().get("eventCode").getAsInt() == 20300));
    }

    @Test
    public void bootStartsTheVpnOfAnActivatedDevice() throws Exception {
        activatedForVpn(true);
        proxyCertificateInstalled();
        // A null prepare result makes VpnService.prepare report consent as given, so the boot
        // start needs no consent activity and TunnelStandIn.establish returns a descriptor.
        ShadowVpnService.setPrepareResult(null);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("the VPN connected", () -> LuthNetworkService.getLastLevel() == ConnectionLevel.LEVEL_CONNECTED);

        // Out of doze the tunnel may be stale: the VPN is reconnected
        shadowOf(context.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
        context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // The broadcast is only queued until the main looper idles; the receiver then asks for the
        // service with its reconnect action.
        ShadowLooper.idleMainLooper();
        // peekNextStartedService leaves the intent queued instead of pumping it, so the request
        // itself is checked and the service is not started.
        Intent restart = shadowOf(context).peekNextStartedService();
        assertEquals("com.dalvador.openvpn.RECONNECT_VPN", restart.getAction());
    }
}
