/*
 * Shows the request for the READ_PHONE_STATE runtime permission, which getPermissions returns on
 * every API level. The title and main call to action are fixed strings. The body switches to its
 * settings wording when shouldShowAndroidSettings is true, and getSettingsCallToAction supplies a
 * separate phrase for the settings path. Each stage of the request maps to its own
 * InteractionEvent, and the feature it belongs to is reported as FeaturePermissionEnum.ODM.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.Manifest;
import android.text.Spanned;

import com.dalvador.client.R;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;

import permission.PhoneStatePermissionRequest;

import restriction.RestrictedPermissionFragment;

import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestrictedPermissionFragment(permissionRequest = PhoneStatePermissionRequest.class)
public class PermissionRequestReadPhoneStateFragment extends AbstractPermissionRequestFragment {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestReadPhoneStateFragment.class);


	@Override
	protected CharSequence getSettingsCallToAction() {
		// The log label differs from the method name, so search for
		// getSettingsPermissionCallToActionPhrase when tracing this method in logs.
		LOGGER.info("getSettingsPermissionCallToActionPhrase START");
		Spanned callToAction = formatContent(getString(R.string.permission_call_to_action_read_phone_state_from_settings));
		LOGGER.info(String.format("getSettingsPermissionCallToActionPhrase DONE, returning '%s'", callToAction));
		return callToAction;
	}

	@Override
	protected CharSequence getCallToActionText() {
		LOGGER.info("getCallToActionText START");
		Spanned callToAction = formatContent(getString(R.string.permission_call_to_action_read_phone_state));
		LOGGER.info(String.format("getCallToActionText DONE, returning '%s'", callToAction));
		return callToAction;
	}

	@Override
	protected CharSequence getContentText() {
		LOGGER.info("getFragmentContent START");
		// Only the body changes with shouldShowAndroidSettings. getCallToActionText keeps the same
		// string in both cases, and the settings phrase comes from getSettingsCallToAction.
		Spanned content = formatContent(getString(shouldShowAndroidSettings() ? R.string.permission_content_read_phone_state_from_settings : R.string.permission_content_read_phone_state));
		LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", content));
		return content;
	}

	@Override
	protected CharSequence getTitleText() {
		return getString(R.string.options_phone_state_title);
	}

	@Override
	protected Integer getRequestCode() {
		return MainActivity.REQUEST_CODE_READ_PHONE_STATE;
	}

	@Override
	protected InteractionEvent getExitedEvent() {
		return null;
	}

	@Override
	protected InteractionEvent getOptedInEvent() {
		return InteractionEvent.USER_OPTED_INTO_PERMISSION_READ_PHONE_STATE;
	}

	@Override
	protected InteractionEvent getOptInEvent() {
		return InteractionEvent.USER_GRANTED_PERMISSION_READ_PHONE_STATE;
	}

	@Override
	protected InteractionEvent getOptedOutEvent() {
		return InteractionEvent.USER_OPTED_OUT_OF_PERMISSION_READ_PHONE_STATE;
	}

	@Override
	protected InteractionEvent getOptOutEvent() {
		return InteractionEvent.USER_DENIED_PERMISSION_READ_PHONE_STATE;
	}

	@Override
	protected InteractionEvent getSawEvent() {
		return InteractionEvent.USER_SAW_PERMISSION_REQUEST_READ_PHONE_STATE;
	}

	@Override
	protected String[] getPermissions() {
		// A single-element array is returned regardless of API level, unlike the notification
		// request, which depends on the version.
		return new String[]{Manifest.permission.READ_PHONE_STATE};
	}

	@Override
	protected FeaturePermissionEnum getFeaturePermission() {
		return FeaturePermissionEnum.ODM;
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
		return R.drawable.permission_request_read_phone_state_animation;
	}

	@Override
	protected int getGrantedAnimationRes() {
		return R.drawable.android_settings_permission_phone_animation;
	}
}
