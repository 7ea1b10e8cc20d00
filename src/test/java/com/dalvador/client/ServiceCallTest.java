/*
 * Checks the HTTP layer under MobileServiceClient. ServiceMetricsManager keeps figures for each
 * call, keyed by service name and call name. A failed call reaches the caller as
 * HttpConnectionException with its status. With no active network, a call is refused before any
 * request goes out.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalvador.core.service.metrics.ServiceMetricsManager;

import org.junit.Test;

import java.util.Map;

import app.http2.HttpConnectionException;
import app.http2.OfflineResponse;
import backend.BackendStandIn;
import service.MobileServiceClient;

/** The HTTP layer under the app's service calls: figures of each call, failures and offline. */
public class ServiceCallTest extends AppTest {

    @Test
    public void callFiguresAreRecordedAndAFailureReachesTheCallerWithItsStatus() throws Exception {
        activateDevice(MEMBER);
        // The figures come back as display strings keyed by labels that end in a colon, so the
        // numbers are compared as strings.
        Map<String, String> figures = ServiceMetricsManager.getInstance().getDisplayableEndpointMetrics("Mobile", "Device Activate");
        int requestLength = BackendStandIn.received("devices/activate").get(0).getBody().length();
        // Bytes out must equal the length of the activation body the backend received.
        assertEquals(String.valueOf(requestLength), figures.get("Total bytes out:"));
        // Bytes in differ from bytes out, so the two directions are counted separately.
        assertNotEquals(figures.get("Total bytes out:"), figures.get("Total bytes in:"));

        BackendStandIn.failNext("devices/upgrade", 503, 1);
        HttpConnectionException failure = assertThrows(HttpConnectionException.class,
                () -> new MobileServiceClient().sendUpgradeNotification(1001, "device", "4.11", "carrier", "Android", "model", false));
        // The status of the refused call, 503, travels on the exception to the caller.
        assertEquals(Integer.valueOf(503), failure.getStatusCode());
        // The failure is counted under the call's own name, "App Upgrade Notification".
        assertEquals("1", ServiceMetricsManager.getInstance().getDisplayableEndpointMetrics("Mobile", "App Upgrade Notification").get("Failed calls:"));
    }

    @Test
    public void offlineCallIsRefusedWithoutReachingTheServer() {
        ConnectivityManager connectivity = SavvyConnectApplication.getAppContext().getSystemService(ConnectivityManager.class);
        // A null active network is what the HTTP layer treats as offline here.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertThrows(OfflineResponse.class, () -> new MobileServiceClient().activateDevice(MEMBER, PASSWORD, false));
        // Nothing reached the backend, so the refusal happens before the request is sent.
        assertEquals(0, BackendStandIn.received("devices/activate").size());
    }
}
