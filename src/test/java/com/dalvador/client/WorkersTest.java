/*
 * Checks two diagnostics screens of an activated app. One test starts the hibernation worker
 * through the application's hibernation manager and waits until it has stored its state and
 * counted one completed run in WorkerStatus. It then opens the worker status screen from the
 * drawer, selects the hibernation worker in the spinner and compares the run count and interval
 * shown with WorkerStatus. The other test opens the service metrics screen, reads the Total calls
 * value from its label-value grid, clears the metrics through the confirm dialog and expects zero.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.ServiceMetricsFragment;
import com.dalvador.client.ui.fragment.WorkerStatusFragment;
import com.dalvador.client.workerstatus.WorkerStatus;
import com.dalvador.client.workmanager.HibernationCheckWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/** Workers run through their scheduler, and the diagnostics screens. */
public class WorkersTest extends AppTest {

    /** Opens a screen from the drawer by its title, as a user does. */
    private static void openFromDrawer(MainActivity activity, int titleRes) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Compares each drawer entry with the title string and clicks every match. With no match
        // the screen stays unchanged, and the caller's instanceof assertion reports that.
        ListView drawerList = activity.findViewById(R.id.drawer_list);
        ListAdapter entries = drawerList.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(titleRes).equals(entries.getItem(i))) {
                drawerList.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The value shown beside the "Total calls:" label. */
    private static String totalCalls(GridView grid) {
        // Each label and its value are neighbouring items, so the value for a label at i is item
        // i+1. The bound i+1 < count keeps a trailing label from reading past the end, and a
        // missing label gives null.
        for (int i = 0; i + 1 < grid.getAdapter().getCount(); i++) {
            if ("Total calls:".equals(String.valueOf(grid.getAdapter().getItem(i)))) {
                return String.valueOf(grid.getAdapter().getItem(i + 1));
            }
        }
        return null;
    }

    @Test
    public void aScheduledWorkerRunsItsHandlerAndShowsOnTheWorkerStatusScreen() throws Exception {
        activateDevice(MEMBER);
        MainActivity activity = launch();
        SavvyConnectApplication.getHibernationManager().ensureWorkerRunningIfPermitted(true);

        // A state other than -1 shows that the check itself ran and stored its result, not merely
        // that it was scheduled.
        waitFor("the hibernation check to run", () -> SavvyConnectApplication.getHibernationManager().getStateFromSharedPreferences() != -1);
        // Exactly one completed run is awaited, because the screen is later asserted to show "1".
        waitFor("the check to be recorded and re-armed", () -> WorkerStatus.getInstance(HibernationCheckWorker.class).getMetricsCompletedRuns() == 1);
        openFromDrawer(activity, R.string.screen_worker_status);
        assertTrue(displayed(activity) instanceof WorkerStatusFragment);
        Spinner workers = activity.findViewById(R.id.worker_spinner);
        for (int i = 0; i < workers.getCount(); i++) {
            if (workers.getItemAtPosition(i).equals(activity.getString(R.string.worker_hibernation))) {
                workers.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        // The spinner selection takes effect only after the looper idles; only then do the metric
        // views show the hibernation worker's values.
        assertEquals("1", ((TextView) activity.findViewById(R.id.metrics_completed_runs_id)).getText().toString());
        int interval = WorkerStatus.getInstance(HibernationCheckWorker.class).getInterval();
        // A zero or negative interval would mean no schedule was recorded, so the equality below
        // would prove nothing.
        assertTrue(interval > 0);
        assertEquals(String.valueOf(interval), ((TextView) activity.findViewById(R.id.scheduled_interval_id)).getText().toString());
    }

    @Test
    public void serviceMetricsScreenShowsTheCallsAndResetsThem() throws Exception {
        activateDevice(MEMBER);
        MainActivity activity = launch();
        openFromDrawer(activity, R.string.screen_service_metrics);
        assertTrue(displayed(activity) instanceof ServiceMetricsFragment);

        GridView grid = activity.findViewById(R.id.metricsPropertiesGrid);
        // The count must be non-zero first; otherwise the "0" after clearing would not show that
        // clearing worked.
        assertNotEquals("0", totalCalls(grid));
        activity.findViewById(R.id.service_metrics_clear_button).performClick();
        ShadowLooper.idleMainLooper();
        // The clear button only opens a confirmation, and only its positive button clears the
        // metrics. The same grid is then read again after the looper idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0", totalCalls(grid));
    }
}
