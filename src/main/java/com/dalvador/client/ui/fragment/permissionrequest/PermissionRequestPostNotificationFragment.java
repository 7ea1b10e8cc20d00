/*
 * Shows the request for the notification permission, asking for POST_NOTIFICATIONS at run time on
 * Android 13 and above. The body uses a "before we get started" string while FeatureConsentStore
 * holds no consents. The call to action switches to settings wording when
 * shouldShowAndroidSettings is true. The event getters map each stage of the request to its own
 * InteractionEvent.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;

import com.dalvador.client.R;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;

import permission.PostNotificationPermissionRequest;

import restriction.RestrictedPermissionFragment;

import app.interaction.InteractionEvent;

import app.permission.FeatureConsentStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestrictedPermissionFragment(permissionRequest = PostNotificationPermissionRequest.class)
public class PermissionRequestPostNotificationFragment extends AbstractPermissionRequestFragment {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestPostNotificationFragment.class);

	@Override
	protected CharSequence getCallToActionText() {
		LOGGER.info("getCallToActionText START");
		// shouldShowAndroidSettings is read on every call, so the text follows the current state
		// instead of being fixed when the fragment is created.
		Spanned callToAction = formatContent(getString(shouldShowAndroidSettings() ? R.string.permission_call_to_action_post_notification_from_settings : R.string.permission_call_to_action_post_notification));
		LOGGER.info(String.format("getCallToActionText DONE, returning '%s'", callToAction));
		return callToAction;
	}

	@Override
	protected CharSequence getContentText() {
		LOGGER.info("getFragmentContent START");
		// A consented count of exactly 0 selects the introductory text. Any positive count, for
		// example 1 after one feature has been consented, selects the usual text.
		Spanned content = formatContent(FeatureConsentStore.getInstance().getConsentedCount() == 0 ? getString(R.string.permission_content_post_notification_before_we_get_started) : getString(R.string.permission_content_post_notification));
		LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", content));
		return content;
	}

	@Override
	protected CharSequence getTitleText() {
		return getString(R.string.options_post_notification_title);
	}

	@Override
	protected Integer getRequestCode() {
		return MainActivity.REQUEST_CODE_POST_NOTIFICATION;
	}

	@Override
	protected InteractionEvent getExitedEvent() {
		return null;
	}

	@Override
	protected InteractionEvent getOptedInEvent() {
		return InteractionEvent.USER_OPTED_INTO_PERMISSION_POST_NOTIFICATION;
	}

	@Override
	protected InteractionEvent getOptInEvent() {
		return InteractionEvent.USER_GRANTED_PERMISSION_POST_NOTIFICATION;
	}

	@Override
	protected InteractionEvent getOptedOutEvent() {
		return InteractionEvent.USER_OPTED_OUT_OF_PERMISSION_POST_NOTIFICATION;
	}

	@Override
	protected InteractionEvent getOptOutEvent() {
		return InteractionEvent.USER_DENIED_PERMISSION_POST_NOTIFICATION;
	}

	@Override
	protected InteractionEvent getSawEvent() {
		return InteractionEvent.USER_SAW_PERMISSION_REQUEST_POST_NOTIFICATION;
	}

	@Override
	protected boolean getActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for every request and result code, so no result from another activity is
		// accepted here.
		return false;
	}

	@Override
	protected String[] getPermissions() {
		// TIRAMISU is API level 33. The POST_NOTIFICATIONS permission does not exist on API 32 and
		// below, and there null is returned rather than an empty array.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
				new String[]{Manifest.permission.POST_NOTIFICATIONS}
				: null;
	}

	@Override
	protected FeaturePermissionEnum getFeaturePermission() {
		return FeaturePermissionEnum.POST_NOTIFICATIONS;
	}

	@Override
	protected String getNoThanksButtonText() {
		return getString(R.string.not_now);
	}

	@Override
	protected String getSureButtonText() {
		return getString(R.string.ok);
	}

	@Override
	protected int getDeniedAnimationRes() {
		return R.drawable.permission_request_post_notification_animation;
	}

	@Override
	protected int getGrantedAnimationRes() {
		return R.drawable.android_settings_permission_notification_animation;
	}

	/**
	 * The same string as the settings branch of getCallToActionText.
	 */
	@Override
	protected CharSequence getSettingsCallToAction() {
		Spanned callToAction;
		LOGGER.info("getFragmentContent START");
		// Unlike getCallToActionText, this does not consult shouldShowAndroidSettings, so the
		// settings wording is returned on every call.
		callToAction = formatContent(getString(R.string.permission_call_to_action_post_notification_from_settings));
		LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", callToAction));
		return callToAction;
	}
}
