/*
 * Shows, for one worker picked from a drop-down, its scheduling state, last run and run metrics,
 * and lets the user reset the metrics history of every registered worker. The drop-down is filled
 * from the work status manager's registered workers, sorted by display name into an
 * insertion-ordered map whose value order is the adapter's item order. Status updates arrive
 * through the listener added in onResume and removed in onPause, and are moved onto the UI thread.
 * There they either rebuild the list when an unknown worker reports, or redraw the panel when the
 * selected worker reports. Selecting an item reloads that worker's stored status and redraws it.
 */
package com.dalvador.client.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workerstatus.WorkerStatus;

import restriction.RestrictedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import listener.IWorkStatusChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that displays the latest status of the registered workers
 *
 */

@RestrictedFragment(requiredFeaturePermission = FeaturePermissionEnum.WORKER_METRICS)
public class WorkerStatusFragment extends BaseFragment implements IWorkStatusChangeListener {

	private static final Logger logger = LoggerFactory.getLogger(WorkerStatusFragment.class);

	private View rootView;
	private Spinner workerSpinner;

	/**
	 * Maps each worker class to its display name; after initSpinner it is a LinkedHashMap in name
	 * order, and both the adapter positions and indexOfWorker depend on that order of values().
	 */
	private HashMap<Class, String> workerNames = new HashMap<>();
	/**
	 * Built in onCreateView; WorkInfo.State.RUNNING has no entry here, so stateLabel shows it with
	 * the unknown text.
	 */
	private HashMap<WorkInfo.State, String> stateLabels;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.info("onCreateView");

		rootView = inflater.inflate(R.layout.activity_worker_status, container, false);

		workerSpinner = rootView.findViewById(R.id.worker_spinner);

        rootView.findViewById(R.id.worker_reset_metrics_history).setOnClickListener(view
				-> onResetClicked(view));

        // Labels must exist before any status is displayed, and the spinner's first selection
        // callback can already display one.
        initStateLabels();

        initSpinner();

        // Spinner also reports its initial item to this listener, so the first worker's status is
        // loaded without any user action.
        workerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refresh status data for the selected worker
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // noop
            }
        });

		return rootView;
	}


    @Override
    public void onPause() {
        super.onPause();
        logger.info("onPause, stop listening for worker status change event");
        // Pairs with the registration in onResume, so a paused fragment receives no status
        // callbacks.
        SavvyConnectApplication.getWorkStatusManager().removeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        logger.info("onResume, Register listener for worker state change");
        SavvyConnectApplication.getWorkStatusManager().addListener(this);
    }

    @Override
    public void onWorkStatusChanged(WorkerStatus status) {
        logger.info("onWorkStatusChanged");
        // May be called off the UI thread; this guard skips updates before the view exists or once
        // the fragment has no activity, and the UI work is posted to the UI thread.
        if(workerSpinner == null || getBaseActivity() == null)
        {
            logger.info("Not updating UI, Fragment is not able interact with UI");
            return;
        }

        getBaseActivity().runOnUiThread(() -> {
            updateStatusUi(status);
        });
    }

    private void initSpinner()
    {
        logger.info("initSpinner, initializing Spinner with alphabetically ordered worker list");

        // Clearing first drops workers that are no longer registered.
        workerNames.clear();
        workerNames.putAll(SavvyConnectApplication.getWorkStatusManager().getRegisteredWorkers());

        // Replaces the field with a new insertion-ordered map, because iterating the plain HashMap
        // gives no defined order.
        workerNames = sortByName(workerNames);

        setSpinnerAdapter();
        logger.info("initSpinner DONE");
    }

    private void updateStatusUi(WorkerStatus status)
    {
        // An unknown worker class only triggers a list rebuild, without showing that worker's
        // status; a known one is drawn only if it is the worker currently selected.
        if(! workerNames.containsKey(status.getWorkerClass()) )
        {
            // A worker not yet in the list reported its status,
            // so rebuild the worker list in the UI.
            logger.info("Adding " + status.getWorkerClass().getSimpleName() + " in worker list");

            // The selection is saved by name because a new adapter resets the spinner position and
            // a new worker can shift later names. Example: list [A, C] with C selected at 1; after
            // B is added, C is at 2 and is reselected there.
            String selectedWorker = null;
            // With an empty list there is no selected item to read.
            if (! workerNames.isEmpty())
            {
                selectedWorker = workerSpinner.getSelectedItem().toString();
            }

            initSpinner();

            // keep the selected position on the UI
            if (selectedWorker != null)
            {
                int selectedPos = indexOfWorker(selectedWorker);
                if (selectedPos != -1)
                {
                    // Setting Selection on the Spinner
                    workerSpinner.setSelection(selectedPos);
                }
            }
        }
        else
        {
            // did we just get an update to our worker?
            String worker = workerSpinner.getSelectedItem().toString();
            // The name lookup is case-insensitive, and the class check below uses identity, so
            // statuses of any other worker are ignored.
            Class screenWorkerClass = findWorkerClass(worker);
            if(status.getWorkerClass() != screenWorkerClass)
            {
                logger.info("onWorkStatusChanged method invoked for other worker, do not update UI");
                return;
            }
            logger.info("onWorkStatusChanged method invoked for selected worker, update UI with worker status data");

            displayStatus(status);
        }
    }

    private String stateLabel(WorkInfo.State state)
    {
        // Null means the worker has no scheduled work; states missing from the map fall back to
        // the unknown text.
        if(state == null)
        {
            return getString(R.string.state_not_scheduled);
        }
        if(stateLabels.containsKey(state))
        {
            return stateLabels.get(state);
        }
        return getString(R.string.state_unknown);
    }

    private String formatTime(String text)
    {
        // Null or empty times show the never text instead of a blank field.
        if(text != null && !text.isEmpty())
        {
            return text;
        }
        return getString(R.string.never);
    }

    private void displayStatus(WorkerStatus status)
    {
        logger.info("displayData START");

        // update the user interface elements to display the new status information
        ((TextView)rootView.findViewById(R.id.scheduled_interval_id)).setText(String.valueOf(status.getInterval()));

        ((TextView)rootView.findViewById(R.id.next_run_state_id)).setText(stateLabel(status.getNextState()));
        ((TextView)rootView.findViewById(R.id.next_run_scheduled_id)).setText(formatTime(status.getNextScheduledTime()));
        ((TextView)rootView.findViewById(R.id.next_run_start_time_id)).setText(formatTime(status.getNextStartTime()));

        ((TextView)rootView.findViewById(R.id.prior_run_state_id)).setText(stateLabel(status.getPriorState()));
        ((TextView)rootView.findViewById(R.id.prior_run_scheduled_id)).setText(formatTime(status.getPriorScheduledTime()));
        ((TextView)rootView.findViewById(R.id.prior_run_started_id)).setText(formatTime(status.getPriorStartTime()));
        ((TextView)rootView.findViewById(R.id.prior_run_execution_time_id)).setText(status.getPriorExecutionTime());

        ((TextView)rootView.findViewById(R.id.metrics_completed_runs_id)).setText(String.valueOf(status.getMetricsCompletedRuns()));
        ((TextView)rootView.findViewById(R.id.metrics_successful_runs_id)).setText(String.valueOf(status.getMetricsSuccessfulRuns()));
        ((TextView)rootView.findViewById(R.id.metrics_avg_execution_time_id)).setText(status.getMetrics_avgExecutionTime());
        logger.info("displayData DONE");
    }

    private void initStateLabels()
    {
        // Uses getString, so it needs the fragment attached to a context, which holds when
        // onCreateView calls it.
        stateLabels = new HashMap<>();
        stateLabels.put(WorkInfo.State.ENQUEUED, getString(R.string.state_scheduled));
        stateLabels.put(WorkInfo.State.BLOCKED, getString(R.string.state_blocked));
        stateLabels.put(WorkInfo.State.CANCELLED, getString(R.string.state_cancelled));
        stateLabels.put(WorkInfo.State.FAILED, getString(R.string.state_failed));
        stateLabels.put(WorkInfo.State.SUCCEEDED, getString(R.string.state_successful));
    }

    private Class findWorkerClass(String name)
    {
        // Linear scan returning the first class whose name matches case-insensitively, or null
        // when none does.
        for(Map.Entry<Class, String> entry : workerNames.entrySet())
        {
            if(entry.getValue().equalsIgnoreCase(name))
            {
                return entry.getKey();
            }
        }
        return null;
    }

	/**
	 * Reload and display the status of the selected worker
	 */
	private void refreshData()
	{
		// retrieve refreshed data from shared preferences
        // display the refreshed data on the UI

		logger.info("refreshData START, get refreshed data from shared preference and display on UI");

        String worker = workerSpinner.getSelectedItem().toString();
        Class workerClass = findWorkerClass(worker);
        if(workerClass == null)
        {
            // With no match the panel keeps whatever it showed before.
            logger.info("Could not find worker class");
        }
        else
        {
            // Get detail for selected worker
            WorkerStatus status = WorkerStatus.getInstance(workerClass);
            // Reloads the instance's data before it is drawn.
            status.refresh();
            displayStatus(status);
        }
		logger.info("refreshData DONE");
	}


	/**
	 * Setting a new adapter resets the spinner selection, which is why updateStatusUi restores it
	 * afterwards.
	 */
	private void setSpinnerAdapter()
	{
		logger.info("setSpinnerAdapter START");

		// Copies the names in map order, so adapter position N holds the Nth value of workerNames.
		final ArrayList<String> names = new ArrayList<>(workerNames.values());

		// Populate spinner list with the worker names
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.drawer_list_item, names);

		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		workerSpinner.setAdapter(spinnerAdapter);

		logger.info("setSpinnerAdapter END");
	}

    private static int compareByValue(Map.Entry e1, Map.Entry e2)
    {
        String v1 = (String)e1.getValue();
        String v2 = (String)e2.getValue();
        // Plain String.compareTo, so ordering is case-sensitive: Sync sorts before backup because
        // uppercase letters have lower code points.
        return v1.compareTo(v2);
    }

    /**
     * Returns a LinkedHashMap under the HashMap type so the sorted order survives;
     * Collections.sort is stable, so equal names keep the input map's order.
     */
    private static HashMap<Class, String> sortByName(HashMap<Class, String> m) {
        // Create a list from elements of HashMap
        List<Map.Entry<Class, String> > list =
                new LinkedList<Map.Entry<Class, String> >(m.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> compareByValue(o1, o2));

        // put data from sorted list to hashmap
        HashMap<Class, String> sortedMap = new LinkedHashMap<Class, String>();
        for (Map.Entry<Class, String> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    private int indexOfWorker(String workerName)
	{
		// Counts positions in the same values() order the adapter was built from and returns -1
		// when no name matches exactly, case-sensitive unlike findWorkerClass.
		int pos = 0;
		for(String name : workerNames.values())
		{
			if(name.equals(workerName))
			{
				return pos;
			}
			pos++;
		}
		return -1;
	}

	private void onResetClicked(View view)
	{
		int pos = workerSpinner.getSelectedItemPosition();
		// A position above -1 means an item is selected; with no workers in the list the button
		// does nothing.
		if(pos > -1)
		{
            SimpleDialogFragment dialog = SimpleDialogFragment.newYesNoInstance(
					101, getString(R.string.title_confiem_reset_metrics),
					getString(R.string.message_confirm_reset_metrics),
					(requestCode, resultCode, data)
							-> onResetConfirmed(requestCode, resultCode, data));

			dialog.show(getParentFragmentManager(), "dialog");
		}
	}

	private void onResetConfirmed(int requestCode, int resultCode, Bundle data)
	{
		// Only a positive answer resets; the request code and data are not used.
		if(resultCode == SimpleDialogFragmentResult.POSITIVE.getValue())
		{
			resetMetrics();
		}
	}

	private void resetMetrics()
	{
		logger.info("resetMetrics START");

		// Resets every registered worker, not only the selected one, then refreshData redraws the
		// selected worker.
		for(Class workerClass : workerNames.keySet())
        {
            WorkerStatus.getInstance(workerClass).resetMetricsHistory();
        }

		refreshData();
		logger.info("resetMetrics DONE");
	}
}
