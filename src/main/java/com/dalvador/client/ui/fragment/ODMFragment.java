/*
 * Shows ODM report metrics in a fragment, and lets a hidden gesture reveal a button that sets a
 * sampling mode. When its view is created, the fragment inflates the layout and observes the
 * manager's metrics LiveData against the view lifecycle; each non-null update rewrites every field
 * through updateDisplay. If the build-config feature flag is on, five taps on the top layout
 * within two seconds reveal the button, and a Timer hides it again after thirty seconds by posting
 * back to the UI thread. A click on that button passes 10 to the manager's setSamplingMode through
 * the shared executor. All these paths read rootView, so it must be set before any of them runs.
 */
package com.dalvador.client.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.odm.ODMManager;

import app.device.BuildConfigHelper;
import app.reports.ODMReportMetrics;
import executor.AppExecutors;
import restriction.RestrictedFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that displays ODM report metrics.
 */
@RestrictedFragment(requiredFeaturePermission = FeaturePermissionEnum.ODMUI)
public class ODMFragment extends BaseFragment {
	private static final Logger logger = LoggerFactory.getLogger(ODMFragment.class);
	private View rootView;
	/**
	 * Counts the taps in the current window. It keeps rising past 5, but the button is shown only
	 * when it equals 5 exactly.
	 */
	private int tapCount = 0;
	/**
	 * Holds the time of the first tap of the current window, not of the latest tap; 0 means no tap
	 * has been seen yet.
	 */
	private long lastTapTime = 0;

	/**
	 * Turns an epoch-millisecond time into local text in the default locale. 0 or any negative
	 * value yields the never string instead, so a metric that was never set reads as never rather
	 * than as a 1970 date.
	 */
	private String formatTimestamp(long timestamp) {
		String result = getString(R.string.never);
		if (timestamp > 0L) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			  Locale.getDefault());
			Date date = new Date(timestamp);
			result = sdf.format(date);
		}
		return result;
	}

	/**
	 * Read once per view creation by bindSecretTapListener. When it is false, neither the tap
	 * counter nor the button click is wired.
	 */
	private static boolean isOdmFeatureEnabled()
	{
		return BuildConfigHelper.getInstance().isFeatureEnabled();
	}

	@SuppressLint("ClickableViewAccessibility")
	private class TouchCounterListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only finger-up events count as taps, and the window is fixed from its first tap.
			// Taps at 0, 400, 900, 1500 and 1900 ms reach 5 and reveal the button. A tap at 2100
			// ms is compared against 0, exceeds 2000 and starts a new window with count 1.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				final long currentTime = System.currentTimeMillis();
				if (lastTapTime != 0 && (currentTime - lastTapTime) <= 2000L) {
					tapCount++;
				} else {
					lastTapTime = currentTime;
					tapCount = 1;
				}

				// Five taps within 2 seconds to reveal Send Log button
				if (tapCount == 5) {
					showSendLogButton();
				}
			}
			// Consuming every event, including ACTION_DOWN, is what lets the layout keep receiving
			// the later ACTION_UP of the same gesture.
			return true;
		}
	}

	/**
	 * Runs on the Timer's thread, so the view change is posted to the UI thread. It is skipped
	 * once the fragment is no longer added, when there may be no activity. It first cancels its
	 * Timer, so the Timer's thread ends when this run returns.
	 */
	private class HideSendLogButtonTask extends TimerTask {
		private final Timer timer;

		HideSendLogButtonTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			timer.cancel();
			if (!isAdded()) {
				logger.info("HideSendLogButtonTask.run sees its fragment is not added, not hiding Send Log button");
			}
			else {
				getBaseActivity().runOnUiThread(() -> hideSendLogButton());
			}
		}

		/**
		 * Runs on the UI thread. The button is looked up again from rootView instead of being
		 * held, and nothing happens when the view or the button is gone.
		 */
		private void hideSendLogButton() {

			Button sendLogButton = rootView == null ? null : rootView.findViewById(R.id.add_samples_button_id);
			if (sendLogButton != null) {
				sendLogButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Observing with the view lifecycle owner detaches the observer when the view is destroyed, so
	 * a re-created view registers a fresh one without piling up observers. The current value is
	 * read afterwards only to be logged.
	 */
	private void observeOdmMetrics() {
		logger.info("setODMReportMetricsObserver START");
		ODMManager odmManager = SavvyConnectApplication.getLuthODMManager();
		odmManager.getOdmReportMetricsLiveData().observe(getViewLifecycleOwner(), (metrics) -> onMetricsChanged(metrics));

		ODMReportMetrics oldMetrics = odmManager.getOdmReportMetricsLiveData().getValue();
		logger.info(String.format("AFTER registering as an observer of ODM reports metrics, here are the current metrics: '%s'", oldMetrics == null? "null" : oldMetrics.toString()));
		logger.info("setODMReportMetricsObserver DONE");
	}

	/**
	 * A null value is logged and skipped, so the screen keeps the last metrics it showed.
	 */
	private void onMetricsChanged(ODMReportMetrics metrics) {
		logger.info(String.format("Observer invoked for OdmReportMetrics LiveData, updated metrics '%s'", metrics == null? "NULL" : metrics.toString()));
		if (metrics != null) {
			updateDisplay(metrics);
		}
	}

	private void bindSecretTapListener() {
		if (isOdmFeatureEnabled()) {
			bindAddSamplesButton();
			// Touches on the top-level layout, not on the hidden button, feed the tap counter.
			LinearLayout odmLayout = rootView.findViewById(R.id.odm_top_level_id);
			if (odmLayout != null) {
				odmLayout.setOnTouchListener(new TouchCounterListener());
			}
		}
	}

	private void bindAddSamplesButton() {
		Button sendLogButton =
			rootView.findViewById(R.id.add_samples_button_id);
		// The view argument is unused; every click sends the same request with 10.
		sendLogButton.setOnClickListener(v -> onAddSamplesClicked(10, v));
	}

	/**
	 * Shows the button and starts a new Timer, which has its own thread, to hide it after 30,000
	 * ms. Reaching five taps again in a later window starts another Timer, and each one hides the
	 * button when it fires.
	 */
	private void showSendLogButton() {
		Button sendLogButton = rootView == null ? null : rootView.findViewById(R.id.add_samples_button_id);
		if (sendLogButton != null) {
			sendLogButton.setVisibility(View.VISIBLE);
			// Hide button again after 30 seconds:
			Timer hiderTimer = new Timer();
			long timeInMills = 30L * 1000L;
			hiderTimer.schedule(new HideSendLogButtonTask(hiderTimer), timeInMills);
		}
	}

	/**
	 * Update the display with values from new metrics object.
	 * @param odmRuntimeMetrics An ODMReportMetrics object
	 */
	private void updateDisplay(ODMReportMetrics odmRuntimeMetrics) {
		// Called on the UI thread by the LiveData observer. Times go through formatTimestamp and
		// counters use %d in the default locale. The pending and rejected values use %s, so they
		// show whatever their toString gives.
		logger.info("updateDisplay START");
		TextView lastSample = rootView.findViewById(R.id.last_sample_id);
		TextView lastGenerated = rootView.findViewById(R.id.last_generated_id);
		TextView lastSent = rootView.findViewById(R.id.last_sent_id);
		TextView samplesGenerated = rootView.findViewById(R.id.samples_generated_id);
		TextView reportsGenerated = rootView.findViewById(R.id.reports_generated_id);
		TextView reportsSent = rootView.findViewById(R.id.reports_sent_id);
		TextView reportsPendingSend = rootView.findViewById(R.id.reports_pending_send_id);
		TextView reportsLastCallLogSampleSize = rootView.findViewById(R.id.reports_last_call_log_size_sample_id);
		TextView samplesQueuedForReport = rootView.findViewById(R.id.pending_sample_metrics_samples_id);
		TextView bytesQueuedForReport = rootView.findViewById(R.id.pending_sample_metrics_bytes_id);
		TextView charsQueuedForReport = rootView.findViewById(R.id.pending_sample_metrics_chars_id);
		TextView generatedReportsRejected = rootView.findViewById(R.id.generated_reports_rejected_id);
		TextView extractedReportsRejected = rootView.findViewById(R.id.extracted_reports_rejected_id);

		lastSample.setText(formatTimestamp(odmRuntimeMetrics.getLastSampleTime()));
		lastGenerated.setText(formatTimestamp(odmRuntimeMetrics.getLastReportGenTime()));
		lastSent.setText(formatTimestamp(odmRuntimeMetrics.getLastReportSendTime()));
		samplesGenerated.setText(String.format(Locale.getDefault(), "%d", odmRuntimeMetrics.getSamplesGenerated()));
		reportsGenerated.setText(String.format(Locale.getDefault(), "%d", odmRuntimeMetrics.getReportsGenerated()));
		reportsSent.setText(String.format(Locale.getDefault(), "%d", odmRuntimeMetrics.getReportsSent()));
		reportsPendingSend.setText(String.format(Locale.getDefault(), "%d", odmRuntimeMetrics.getReportsPending()));
		final int numCallLogEntries = odmRuntimeMetrics.getCallLogSize();
		reportsLastCallLogSampleSize.setText(String.format(Locale.getDefault(), "%d", numCallLogEntries));
		samplesQueuedForReport.setText(String.format("%s", odmRuntimeMetrics.getSamplesPending()));
		bytesQueuedForReport.setText(String.format("%s", odmRuntimeMetrics.getPendingSamplesBytes()));
		charsQueuedForReport.setText(String.format("%s", odmRuntimeMetrics.getPendingSamplesChars()));
		generatedReportsRejected.setText(String.format("%s", odmRuntimeMetrics.getReportsRejectedAtGenTime()));
		extractedReportsRejected.setText(String.format("%s", odmRuntimeMetrics.getReportsRejectedAtFetchTime()));
		logger.info("updateDisplay DONE");
	}


	/**
	 * Create the View for this Fragment.  Also register views with reports metrics liveData observer.
	 * @param inflater LayoutInflater instance
	 * @param container Parent, if there is one
	 * @param savedInstanceState Bundle resulting from a save operation
	 * @return The View for this Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching, because the fragment manager adds it. rootView
		// must be assigned before the tap binding, which reads it.
		logger.info("onCreateView START");

		rootView = inflater.inflate(R.layout.activity_odm, container, false);

		observeOdmMetrics();
		bindSecretTapListener();

		logger.info("onCreateView DONE");
		return rootView;
	}

	//region Pause and resume (Android activity lifecycle callbacks)

	/***
	 * Method is called when fragment has been paused.
	 */
	@Override
	public void onPause() {
		// Only adds log lines around BaseFragment's handling, which reports the pause to the usage
		// tracker; onResume does the same for resume.
		logger.info("onPause START");
		super.onPause();
		logger.info("onPause DONE");
	}

	/***
	 * Method is called when fragment has been resumed, ready to run.
	 */
	@Override
	public void onResume() {
		logger.info("onResume START");
		super.onResume();
		logger.info("onResume DONE");
	}
	//endregion

	//region Handle Add Samples button clicks
	private void scheduleAddSamples(final int samplingModeDurationMinutes) {
		// Hands the call to the shared AppExecutors instance instead of running it inside the
		// click handler.
		AppExecutors.getInstance().execute(() -> addSamples(samplingModeDurationMinutes));
	}

	/**
	 * Static, so the task fetches the manager when it runs and holds no reference to the fragment.
	 */
	private static void addSamples(final int samplingModeDurationMinutes) {
		ODMManager odmManager = SavvyConnectApplication.getLuthODMManager();
		odmManager.setSamplingMode(samplingModeDurationMinutes);
	}

	private void onAddSamplesClicked(final int samplingModeDurationMinutes, final View v) {
		scheduleAddSamples(samplingModeDurationMinutes);
	}
	//endregion
}
