/*
 * Checks the upgrade notice that follows a package replacement, and the retry delays when the
 * server refuses it. A MY_PACKAGE_REPLACED broadcast starts the unique work named
 * SendUpgradeWorker, which posts to devices/upgrade. waitForNoticeRun waits both for a given
 * notice's reply and for the work state that follows it. passRetryDelay moves a pending retry's
 * start back in WorkManager's database, so the retry runs without waiting out its delay on the
 * real clock.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Executors;

import activation.DeviceActivationManager;
import backend.BackendStandIn;
import backend.ReceivedRequest;

/** The upgrade notice (UpgradeReceiver, SendUpgradeWorker, UpgradeNotifier) and its retries. */
public class UpgradeNoticeTest extends AppTest {

    private static void packageReplaced() {
        Context context = SavvyConnectApplication.getAppContext();
        // Limiting the broadcast to the app's own package matches how the system sends this action
        // after an update.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
    }

    private static List<ReceivedRequest> notices() {
        return BackendStandIn.received("devices/upgrade");
    }

    /** Waits until notice number {@code count} got its reply and the worker's run ended with {@code next} work state. */
    private static void waitForNoticeRun(int count, WorkInfo.State next) {
        // A status other than 0 means the reply to that notice has been recorded. Checking the
        // work state as well waits until the worker has acted on that reply.
        waitFor("upgrade notice " + count, () -> notices().size() == count && notices().get(count - 1).getStatus() != 0
                && upgradeWork().stream().anyMatch(w -> w.getState() == next));
    }

    private static List<WorkInfo> upgradeWork() {
        try {
            return WorkManager.getInstance(SavvyConnectApplication.getAppContext()).getWorkInfosForUniqueWork("SendUpgradeWorker").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the pending retry's delay pass and returns it in seconds. WorkManager times delays on the real clock, so
     * the retry's start is moved back by its delay in WorkManager's database and WorkManager schedules it again.
     */
    private static long passRetryDelay() throws Exception {
        // An ENQUEUED entry is the pending retry, and get() throws if there is none.
        String id = upgradeWork().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get().getId().toString();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(SavvyConnectApplication.getAppContext());
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        // The database work runs on its own thread, away from the test's thread, and get() waits
        // for the delay it returns.
        return Executors.newSingleThreadExecutor().submit(() -> {
            WorkSpec retry = specs.getWorkSpec(id);
            // Moving the start back by the delay makes the retry due now: a start of T with a
            // 30000 ms delay becomes T - 30000.
            specs.setPeriodStartTime(id, retry.periodStartTime - retry.initialDelay);
            workManager.rescheduleEligibleWork();
            // The delay is stored in milliseconds, so 30000 is returned as 30.
            return retry.initialDelay / 1000;
        }).get();
    }

    @Test
    public void packageReplacedSendsTheUpgradeNotice() throws Exception {
        activateDevice(MEMBER);
        packageReplaced();

        waitForNoticeRun(1, WorkInfo.State.SUCCEEDED);
        JsonObject notice = notices().get(0).getJson();
        assertEquals(DeviceActivationManager.getMemberId().intValue(), notice.get("memberId").getAsInt());
        assertEquals(DeviceActivationManager.getDeviceID(), notice.get("deviceId").getAsString());
        assertEquals("4.11", notice.get("appVersion").getAsString());
        assertEquals("Android", notice.get("os").getAsString());
    }

    @Test
    public void failedNoticesAreRetriedAfter30AndThen60Seconds() throws Exception {
        activateDevice(MEMBER);
        // With a count of 2, the first two notices get 500 and the third succeeds.
        BackendStandIn.failNext("devices/upgrade", 500, 2);
        packageReplaced();

        waitForNoticeRun(1, WorkInfo.State.ENQUEUED);
        // The first retry waits 30 seconds and the second waits 60, so the delay doubles with each
        // failure.
        assertEquals(30, passRetryDelay());
        waitForNoticeRun(2, WorkInfo.State.ENQUEUED);
        assertEquals(60, passRetryDelay());
        waitForNoticeRun(3, WorkInfo.State.SUCCEEDED);
        // The third notice is the first to be answered with 200.
        assertEquals(200, notices().get(2).getStatus());
    }
}
