package com.dalvador.client.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Fragment class that all Fragments can Extend.  Manages the Activity and has a Context reference as well.
 */
public class BaseFragment extends Fragment {
	private static final Logger logger = LoggerFactory.getLogger(BaseFragment.class);
	private MainActivity mainActivity;

	public BaseFragment() {
	}

	@Override
	public void onAttach(Context context) {
		logger.info("OnAttach START");
		super.onAttach(context);
		// Reports this.getClass(), so the launch state sees the concrete subclass, not
		// BaseFragment.
		SavvyConnectApplication.getFragmentUsageTracker().fragmentAttached(this.getClass());
		// The host must be a MainActivity; attaching to any other activity throws
		// ClassCastException here.
		mainActivity = (MainActivity) context;
		logger.info("OnAttach STOP");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.info("OnCreate START");
		super.onCreate(savedInstanceState);
		SavvyConnectApplication.getFragmentUsageTracker().fragmentCreated(this.getClass());
		// Every subclass takes part in the options menu.
		setHasOptionsMenu(true);
		logger.info("OnCreate END");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SavvyConnectApplication.getFragmentUsageTracker().fragmentDestroyed(this.getClass());
	}

	@Override
	public void onDetach() {
		logger.info("OnDetach START");
		super.onDetach();
		SavvyConnectApplication.getFragmentUsageTracker().fragmentDetached(this.getClass());
		// Cleared so later calls see null instead of a detached activity.
		mainActivity = null;
		logger.info("OnDetach STOP");
	}

	@Override
	public void onPause() {
		super.onPause();
		SavvyConnectApplication.getFragmentUsageTracker().fragmentPaused(this.getClass());
	}

	@Override
	public void onResume() {
		super.onResume();
		SavvyConnectApplication.getFragmentUsageTracker().fragmentResumed(this.getClass());
	}

	public Context getActivityContext() {
		// Returns the application context, not the activity, and null while detached.
		return (mainActivity != null) ? mainActivity.getApplicationContext() : null;
	}

	public MainActivity getBaseActivity() {
		logger.debug(String.format("getBaseActivity returning activity whose component name is '%s'", (mainActivity == null)? "null" : mainActivity.getComponentName()));
		return mainActivity;
	}

	protected void handleBackPressed() {
		logger.info("onBackPressed START");
		// Back presses made while detached are dropped and only logged.
		if (mainActivity == null) {
			logger.info("onBackPressed sees base activity is null, ignoring request");
		}
		else {
			mainActivity.onBackPressed();
		}
		logger.info("onBackPressed DONE");
    }

    /**
     * Default behavior is that the back press is enabled (OK if the implications aren't too
     * complicated.  Override this if back press should be disabled.
     * @return Boolean indicating if back press enabled or not
     */
    public boolean isBackPressEnabled() {
		return true;
    }

}
