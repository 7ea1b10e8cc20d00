/*
 * Shows the hibernation permission request screen, and its runDefaultPermissionFlow sends the user
 * to the system page for managing unused-app restrictions. While that page is open, a
 * HibernationDetectTask runs on the shared AppExecutors pool with this fragment as its callback.
 * When the task reports a change, onDetected brings the app back to the foreground and logs the
 * grant event. The pendingTask future links repeated requests, so a new request cancels an older
 * task that has not finished.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import androidx.core.content.IntentCompat;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;

import permission.HibernationPermissionRequest;

import app.hibernation.HibernationDetectCallback;
import app.hibernation.HibernationDetectTask;

import restriction.RestrictedPermissionFragment;

import app.interaction.InteractionEvent;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import executor.AppExecutors;

@RestrictedPermissionFragment(permissionRequest = HibernationPermissionRequest.class)
public class PermissionRequestHibernationFragment extends AbstractPermissionRequestFragment implements HibernationDetectCallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestHibernationFragment.class);
	/**
	 * Future of the latest detect task. It is null until the first request and is kept after the
	 * task finishes, so the next request can check isDone before cancelling it.
	 */
	private Future<?> pendingTask;

	@Override
	protected CharSequence getCallToActionText() {
		LOGGER.info("getCallToActionText START");
		Spanned callToAction = formatContent(getString(R.string.permission_call_to_action_hibernation));
		LOGGER.info(String.format("getCallToActionText DONE, returning '%s'", callToAction));
		return callToAction;
	}

	@Override
	protected CharSequence getContentText() {
		LOGGER.info("getFragmentContent START");
		Spanned content = formatContent(getString(R.string.permission_content_hibernation));
		LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", content));
		return content;
	}

	@Override
	protected CharSequence getSettingsCallToAction() {
		return null;
	}

	@Override
	protected CharSequence getTitleText() {
		return getString(R.string.options_hibernation_title);
	}

	@Override
	protected Integer getRequestCode() {
		return MainActivity.REQUEST_CODE_HIBERNATION;
	}

	@Override
	protected InteractionEvent getExitedEvent() {
		return null;
	}

	@Override
	protected InteractionEvent getOptedInEvent() {
		return InteractionEvent.USER_OPTED_INTO_PERMISSION_HIBERNATION;
	}

	@Override
	protected InteractionEvent getOptInEvent() {
		return null;
	}

	@Override
	protected InteractionEvent getOptedOutEvent() {
		return InteractionEvent.USER_OPTED_OUT_OF_PERMISSION_HIBERNATION;
	}

	@Override
	protected InteractionEvent getOptOutEvent() {
		return null;
	}

	@Override
	protected InteractionEvent getSawEvent() {
		return InteractionEvent.USER_SAW_PERMISSION_REQUEST_HIBERNATION;
	}

	@Override
	protected String[] getPermissions() {
		// No runtime permissions are returned, because this permission is granted on a settings
		// page rather than through a permission dialog, and the request itself is made by
		// runDefaultPermissionFlow.
		return new String[0];
	}

	@Override
	protected FeaturePermissionEnum getFeaturePermission() {
		return FeaturePermissionEnum.HIBERNATION;
	}

	@Override
	protected void runDefaultPermissionFlow() {
		requestHibernationPermission();
	}

	@Override
	protected String getNoThanksButtonText() {
		return null;
	}

	@Override
	protected String getSureButtonText() {
		return null;
	}

	@Override
	protected int getDeniedAnimationRes() {
		return R.drawable.hibernation_settings_animation;
	}

	@Override
	protected int getGrantedAnimationRes() {
		// 0 is never a valid Android resource id, so no granted animation is supplied.
		return 0;
	}

	private void requestHibernationPermission() {
		LOGGER.info("requestHibernationPermission BEGIN");
		Context context = requireContext();
		// IntentCompat builds the intent for this package's unused-app restrictions page. The page
		// is launched first and the detect task is started right after, so the task is running
		// while the user is away on that page.
		Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(context, context.getPackageName());
		settingsLauncher.launch(intent);

		// Replace any still-running detect task with a fresh one
		if (pendingTask != null && !pendingTask.isDone()) {
			LOGGER.info("requestHibernationPermission cancelling stale task");
			// cancel(true) lets the pool interrupt the old task, so a stale task is stopped rather
			// than left running beside the new one.
			pendingTask.cancel(true);
		}
		LOGGER.info("startOrRestartAlwaysOnVpnDetectTask starting a fresh task");
		pendingTask = AppExecutors.getInstance().submit(new HibernationDetectTask(this));

		LOGGER.info("requestHibernationPermission END");
	}

	@Override
	public boolean getActivityResult(int requestCode, int resultCode, Intent data) {
		boolean returnValue;
		LOGGER.info(String.format("handleActivityResult BEGIN for requestCode '%s', resultCode '%s'", requestCode, resultCode));
		// requestCode is boxed and compared by value with the Integer constant. The method returns
		// true only when that code comes with RESULT_OK, and any other code is logged and ignored.
		if (MainActivity.REQUEST_CODE_HIBERNATION.equals(requestCode)) {
			if (resultCode == Activity.RESULT_OK) {
				returnValue = true;
			}
			else {
				returnValue = false;
			}
		} else {
			returnValue = false;
			LOGGER.info(String.format("handleActivityResult expecting requestCode '%s', received '%s', WILL IGNORE", MainActivity.REQUEST_CODE_HIBERNATION, requestCode));
		}
		return returnValue;
	}

	@Override
	public void onPause() {
		LOGGER.info("onPause START");
		super.onPause();
		LOGGER.info("onPause DONE");
	}

	@Override
	public void onResume() {
		LOGGER.info("onResume START");
		super.onResume();
		LOGGER.info("onResume DONE");
	}

	@Override
	public void onDetected() {
		// Called by the detect task. It takes the foreground back from the settings page, then
		// records the grant with an empty detail string.
		MainActivity.regainForegroundControl();
		SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_GRANTED_PERMISSION_HIBERNATION, "");
	}
}
