/*
 * Exercises on-device metering from sampling to the server and the ODM screen. Once ODM is
 * consented and started, runSamplingService drives the LuthODMService start the app queued until
 * one sample is pending. runWorker builds a worker through WorkManager's default factory and waits
 * for its result: the generate worker turns pending samples into a JSON report row in reports.db,
 * and the send worker posts stored reports to meter/report and deletes them after a successful
 * send. The other tests call ReportProcessor directly to check consent gating, keeping reports
 * after a failed send, the thresholds for sending and the dropping of unreadable rows. Counters
 * are read back from ReportProcessor's metrics and from PulseMetrics.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.odm.LuthODMService;
import com.dalvador.client.odm.ODMSamplingHandler;
import com.dalvador.client.odm.RunnableState;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.ODMFragment;
import com.dalvador.client.ui.mainactivity.coreappfeature.CoreAppFeatureODMManager;
import com.dalvador.client.workmanager.ODMReportGenerateWorker;
import com.dalvador.client.workmanager.ODMReportSendWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import activation.DeviceActivationManager;
import app.permission.FeatureConsentStore;
import app.reports.ReportProcessor;
import app.reports.ReportsOpenHelper;
import backend.BackendStandIn;
import backend.ReceivedRequest;
import pulse.PulseMetrics;

/** On-device metering (ODM) and the ODM screen. */
public class OdmTest extends AppTest {

    /** Activates the member's device, consents to ODM and starts the ODM core feature as the app does. */
    private static void startOdm() throws Exception {
        // The device must be activated before consent and start, since the start fetches
        // meter/config for this device.
        activateDevice(MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ODM);
        // Starting the feature queues the sampling service that runSamplingService later looks
        // for, so this call must come first.
        new CoreAppFeatureODMManager().startFeature(null);
    }

    /** Runs the sampling service the way the system does once ODM asked for it, until a sample is taken. */
    private static ServiceController<LuthODMService> runSamplingService() {
        Intent started;
        // Skips other services started along the way until the sampling service's intent turns up.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !LuthODMService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("ODM started its sampling service", started);
        // Creates the service from the app's own intent and delivers one start command with flags
        // 0 and start id 1.
        ServiceController<LuthODMService> service = Robolectric.buildService(LuthODMService.class, started).create().startCommand(0, 1);
        // Ready once exactly one sample is pending and the sampling handler reports STARTED.
        waitFor("a sample cycle", () -> ReportProcessor.getInstance().getMetrics().getSamplesPending() == 1
                && ODMSamplingHandler.runnableState == RunnableState.STARTED);
        return service;
    }

    /** Makes and runs a worker the way WorkManager does (its default factory, then startWork). */
    private static ListenableWorker.Result runWorker(Class<? extends ListenableWorker> workerClass) throws Exception {
        // Runnable::run executes background work on the calling thread, and Data.EMPTY with no
        // tags gives the worker no input.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // With no custom factory in play, the default fallback instantiates the worker class from
        // its name.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(SavvyConnectApplication.getAppContext(), workerClass.getName(), parameters);
        // get blocks until the worker's future completes, so callers see the final Result; a
        // failure inside surfaces as an exception.
        return worker.startWork().get();
    }

    /** The reports in reports.db, oldest first. */
    private static List<String> storedReports() {
        List<String> reports = new ArrayList<>();
        SQLiteDatabase db = new ReportsOpenHelper(SavvyConnectApplication.getAppContext()).getReadableDatabase();
        // Ordering by _id returns rows in insertion order, oldest first; the cursor is closed by
        // try-with-resources.
        try (Cursor cursor = db.rawQuery("select report from reports order by _id", null)) {
            while (cursor.moveToNext()) {
                reports.add(cursor.getString(0));
            }
        }
        return reports;
    }

    @Test
    public void sampledUsageIsStoredAsAReportSentToTheServerAndShownOnTheOdmScreen() throws Exception {
        Context context = SavvyConnectApplication.getAppContext();
        // Usage access is allowed for this app's uid so sampling can read usage events.
        shadowOf(context.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        // The browser resumed 10,000 ms ago and paused 4,000 ms ago, giving the 6,000 ms of
        // foreground time asserted below.
        usage.addEvent("com.example.browser", now - 10_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usage.addEvent("com.example.browser", now - 4_000, UsageEvents.Event.ACTIVITY_PAUSED);

        startOdm();
        // Starting ODM made exactly one meter/config request.
        assertEquals(1, BackendStandIn.received("meter/config").size());
        ServiceController<LuthODMService> service = runSamplingService();
        // Polls for event codes 22005 and 22006, recorded once the service has started.
        waitFor("the service's start events", () -> eventCodes().containsAll(List.of(22005, 22006)));
        assertEquals(1, PulseMetrics.getInstance().getOdmPendingSamplesCount());

        assertEquals(ListenableWorker.Result.success(), runWorker(ODMReportGenerateWorker.class));
        assertEquals(1, storedReports().size());
        // Each stored report is a JSON array of samples; the first sample of the only report is
        // taken.
        JsonObject sample = JsonParser.parseString(storedReports().get(0)).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject appUsage = sample.getAsJsonArray("app_usage").get(0).getAsJsonObject();
        assertEquals("com.example.browser", appUsage.get("package_name").getAsString());
        assertEquals(6000, appUsage.get("foreground_millis").getAsLong());
        // The usage stats shadow reports the active standby bucket by default, and the sample
        // records it.
        assertEquals(UsageStatsManager.STANDBY_BUCKET_ACTIVE, sample.get("standby_bucket").getAsInt());

        assertEquals(ListenableWorker.Result.success(), runWorker(ODMReportSendWorker.class));
        List<ReceivedRequest> sent = BackendStandIn.received("meter/report");
        assertEquals(1, sent.size());
        // The request path ends with the activated device's ID.
        assertEquals("meter/report/" + DeviceActivationManager.getDeviceID(), sent.get(0).getPath());
        JsonArray reports = JsonParser.parseString(sent.get(0).getBody()).getAsJsonArray();
        // The body is an array of reports, each an array of samples, so the first sample of the
        // first report must equal the stored one.
        assertEquals(sample, reports.get(0).getAsJsonArray().get(0));
        // A successful send deletes the sent rows from reports.db.
        assertEquals(0, storedReports().size());
        assertEquals(1, PulseMetrics.getInstance().getOdmSuccessCount());

        MainActivity activity = launch();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Finds the drawer entry whose label is the ODM screen string and clicks it.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (activity.getString(R.string.screen_odm).equals(drawer.getItemAtPosition(i))) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        // Polls until the ODM screen shows one report sent, since the counts are filled in after
        // the screen appears.
        waitFor("the ODM screen with the counts", () -> displayed(activity) instanceof ODMFragment
                && "1".contentEquals(((TextView) activity.findViewById(R.id.reports_sent_id)).getText()));
        assertEquals("1", ((TextView) activity.findViewById(R.id.samples_generated_id)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.reports_generated_id)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.reports_pending_send_id)).getText().toString());

        // Five quick taps reveal the sampling button.
        View top = activity.findViewById(R.id.odm_top_level_id);
        for (int i = 0; i < 5; i++) {
            // Five ACTION_UP events at the same point and uptime count as five quick taps.
            top.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_samples_button_id).getVisibility());
        // Destroys the service started in runSamplingService so its sampling does not outlive the
        // test.
        service.destroy();
    }

    @Test
    public void odmGrantedWithoutConsentNeitherSamplesNorGeneratesReports() throws Exception {
        activateDevice(MEMBER);
        // Goes through the reboot path without any ODM consent having been given.
        SavvyConnectApplication.getLuthODMManager().onReboot();
        // getAllStartedServices lists every start without removing it; none may be the sampling
        // service.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertNotEquals(LuthODMService.class.getName(), started.getComponent().getClassName());
        }

        LinkedHashMap<String, Object> sample = new LinkedHashMap<>();
        sample.put("n", 1);
        // The sample is added directly, yet without consent the generate worker must store no
        // report.
        ReportProcessor.getInstance().addSample(sample);
        runWorker(ODMReportGenerateWorker.class);
        assertEquals(0, storedReports().size());
    }

    private static ReportProcessor reportWithSample(int number) {
        LinkedHashMap<String, Object> sample = new LinkedHashMap<>();
        sample.put("n", number);
        ReportProcessor reportProcessor = ReportProcessor.getInstance();
        // Adds one sample and turns it straight into a single stored report.
        reportProcessor.addSample(sample);
        reportProcessor.generateReports(5, 1, 900, 300);
        SystemClock.sleep(2); // reports are sent in insert_date order, which has millisecond steps
        return reportProcessor;
    }

    @Test
    public void aFailedSendKeepsTheReportsForTheNextSend() throws Exception {
        activateDevice(MEMBER);
        ReportProcessor reportProcessor = reportWithSample(1);
        // The next meter/report request gets a 500 response, once.
        BackendStandIn.failNext("meter/report", 500, 1);

        // The failed send leaves the report stored, counts one failure in PulseMetrics and no
        // report sent.
        reportProcessor.sendReports(5, 1, 900, 300);
        assertEquals(1, storedReports().size());
        assertEquals(1, PulseMetrics.getInstance().getOdmFailedCount());
        assertEquals(0, reportProcessor.getMetrics().getReportsSent());

        // The retry succeeds; the request count of 2 includes the failed attempt.
        reportProcessor.sendReports(5, 1, 900, 300);
        assertEquals(0, storedReports().size());
        assertEquals(2, BackendStandIn.received("meter/report").size());
        assertEquals(1, reportProcessor.getMetrics().getReportsSent());
    }

    @Test
    public void theOldestReportsAreSentUpToTheBatchSizeOnceEnoughAreStored() throws Exception {
        activateDevice(MEMBER);
        ReportProcessor reportProcessor = null;
        for (int i = 0; i < 3; i++) {
            reportProcessor = reportWithSample(i);
        }

        // With three reports stored, a second argument of 4 sends nothing.
        reportProcessor.sendReports(2, 4, 900, 300);
        assertTrue(BackendStandIn.received("meter/report").isEmpty());

        // With a second argument of 1 the send goes ahead, and the first argument of 2 limits it
        // to the two oldest reports.
        reportProcessor.sendReports(2, 1, 900, 300);
        assertEquals("[[{\"n\":0}],[{\"n\":1}]]", BackendStandIn.received("meter/report").get(0).getBody());
        // Only the newest report is left in the table.
        assertEquals(List.of("[{\"n\":2}]"), storedReports());
    }

    @Test
    public void anUnreadableStoredReportIsDroppedAndCountedWhileTheOthersAreSent() throws Exception {
        activateDevice(MEMBER);
        ReportProcessor reportProcessor = reportWithSample(1);
        // A binary blob row with an early insert_date, so it is fetched before the real report but
        // cannot be read as one.
        new ReportsOpenHelper(SavvyConnectApplication.getAppContext()).getWritableDatabase()
                .execSQL("insert into reports (report, insert_date) values (x'00ff', '2000-01-01T00:00:00.000Z')");

        // The readable report is still sent, the unreadable row is deleted, and both rejection
        // counters record it.
        reportProcessor.sendReports(5, 1, 900, 300);
        assertEquals("[[{\"n\":1}]]", BackendStandIn.received("meter/report").get(0).getBody());
        assertEquals(0, storedReports().size());
        assertEquals(1, reportProcessor.getMetrics().getReportsRejectedAtFetchTime());
        assertEquals(1, PulseMetrics.getInstance().getOdmReportsRejectedAtFetchTime());
    }
}
