/*
 * Checks the pulse report and the pulse config against the requests BackendStandIn received. Each
 * test first activates the device as MEMBER and grants the ODM feature consent. The report tests
 * then record a crash through the report handler, so the report has crash data to carry.
 * PulseMetrics then shows whether the counters were reset after a sent report or kept after a
 * refused one. The config test runs PulseConfigWorker and reads the interval it gives the report
 * worker through WorkerStatus.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workerstatus.WorkerStatus;
import com.dalvador.client.workmanager.PulseConfigWorker;
import com.dalvador.client.workmanager.PulseReportWorker;
import com.google.gson.JsonObject;

import org.junit.Test;

import activation.DeviceActivationManager;
import app.permission.FeatureConsentStore;
import backend.BackendStandIn;
import backend.ReceivedRequest;
import pulse.PulseMetrics;

/** The pulse report and the pulse config. */
public class PulseTest extends AppTest {

    @Test
    public void reportWorkerSendsTheRecordedFiguresAndResetsTheCounters() throws Exception {
        activateDevice(MEMBER);
        // Every test grants ODM consent before any pulse work runs, and none runs the pulse
        // workers without it.
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ODM);
        SavvyConnectApplication.getPulseReportHandler().recordCrash(1234L, "[at Example.crash(Example.java:1)]", "Foreground");
        // The worker runs asynchronously, so the report is awaited with waitFor rather than read
        // at once.
        runNow(PulseReportWorker.class);

        waitFor("the pulse report", () -> !BackendStandIn.received("pulses/add").isEmpty());
        ReceivedRequest report = BackendStandIn.received("pulses/add").get(0);
        String deviceId = DeviceActivationManager.getDeviceID();
        assertEquals("pulses/add/" + deviceId, report.getPath());
        JsonObject json = report.getJson();
        assertEquals(deviceId, json.getAsJsonObject("pulse").get("device_id").getAsString());
        assertEquals(deviceId, json.getAsJsonObject("Settings").get("deviceId").getAsString());
        assertTrue(json.getAsJsonObject("crashReportData").toString().contains("Example.crash"));
        assertTrue(json.has("WorkerStatusList") && json.has("serviceEndpointMetrics") && json.has("VPNMetrics"));
        // The crash list is only checked once a positive last-sample timestamp shows the counters
        // were reset after the send.
        waitFor("the counters reset", () -> PulseMetrics.getInstance().getPulseLastSampleTimestamp() > 0);
        assertNull(PulseMetrics.getInstance().getPulseCrashReports());
    }

    @Test
    public void aReportTheServerRefusesIsRecordedAsFailedAndTheCountersKept() throws Exception {
        activateDevice(MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ODM);
        SavvyConnectApplication.getPulseReportHandler().recordCrash(1234L, "[at Example.crash(Example.java:1)]", "Foreground");
        // With a count of 1, only the next pulses/add call answers 503; later calls would succeed.
        BackendStandIn.failNext("pulses/add", 503, 1);
        // The assertions below read the results at once, with no waitFor, so they rely on this
        // call finishing its send before it returns.
        SavvyConnectApplication.getPulseReportHandler().executeBackgroundWork(); // the report worker's work

        assertEquals(1, BackendStandIn.received("pulses/add").size());
        // One request and one recorded failure show the refused report was not retried within this
        // run.
        assertEquals(1, PulseMetrics.getInstance().getPulseFailedCount());
        // The crash report survives the failure, so a later report can still carry it.
        assertNotNull(PulseMetrics.getInstance().getPulseCrashReports());
    }

    @Test
    public void pulseConfigFromTheServerSetsTheReportInterval() throws Exception {
        activateDevice(MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ODM);
        runNow(PulseConfigWorker.class);

        // 900 is the interval the test expects the server's config to set. The check passes only
        // once the config worker has applied it to PulseReportWorker's status.
        waitFor("the report worker at the server's interval", () -> WorkerStatus.getInstance(PulseReportWorker.class).getInterval() == 900);
        assertEquals(1, BackendStandIn.received("androidConfigs").size());
    }
}
