/*
 * Asks the user to enable an accessibility service, with a consent dialog shown before the system
 * settings screen. The sure button opens AccessibilityServicesPermissionDialogFragment with this
 * fragment as its listener. Its allow choice records feature consent, logs an opt-in event and
 * opens Accessibility settings. Its deny choice, like the no-thanks button, logs an opt-out and
 * reports it to the activity. getActivityResult treats the permission as granted only if
 * AccessibilityHelper reports the service as active.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.interaction.InteractionEvent;
import app.permission.FeatureConsentStore;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.AccessibilityServicesPermissionDialogFragment;
import com.dalvador.client.ui.fragment.ActivityTrackingLearnMoreDialogFragment;

import permission.AccessibilityPermissionRequest;
import permission.PermissionOptListener;

import restriction.RestrictedPermissionFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.callback.AccessibilityHelper;

@RestrictedPermissionFragment(permissionRequest = AccessibilityPermissionRequest.class)
public class PermissionRequestEnableActivityTrackingFragment extends AbstractPermissionRequestFragment implements AccessibilityServicesPermissionDialogFragment.EnableActivityTrackingListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestEnableActivityTrackingFragment.class);


    @Override
    protected Integer getRequestCode() {
        // The same MainActivity constant is checked in getActivityResult and passed to
        // onOptChanged on deny.
        return MainActivity.REQUEST_CODE_ACCESSIBILITY;
    }

    @Override
    protected String[] getPermissions() {
        // Empty because the accessibility service is enabled in system settings, not through a
        // runtime permission.
        return new String[0];
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ACCESSIBILITY;
    }

    @Override
    protected CharSequence getContentText() {
        LOGGER.info("getFragmentContent START");

        Spanned content = formatContent(getString(R.string.permission_content_accessibility));
        LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", content));
        return content;
    }

    @Override
    protected CharSequence getCallToActionText() {
        LOGGER.info("getCallToActionPhrase START");

        Spanned formatted = formatContent(getString(R.string.permission_call_to_action_activity_tracking));
        LOGGER.info(String.format("getCallToActionPhrase DONE, returning '%s'", formatted));

        return formatted;
    }

    @Override
    protected CharSequence getSettingsCallToAction() {
        return null;
    }

    /**
     * Supplies the dialog class the base fragment uses for its learn-more content.
     */
    @Override
    protected Class<? extends DialogFragment> getLearnMoreFragmentClass() {
        return ActivityTrackingLearnMoreDialogFragment.class;
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.options_accessibility_service_title);
    }

    @Override
    protected String getSureButtonText() {
        return getString(R.string.start);
    }

    @Override
    protected String getNoThanksButtonText() {
        return getString(R.string.not_now);
    }

    @Override
    protected int getDeniedAnimationRes() {
        // No animation is needed, since onViewCreated hides the animation view.
        return 0;
    }

    @Override
    protected int getGrantedAnimationRes() {
        return 0;
    }

    @Override
    protected InteractionEvent getExitedEvent() {
        return null;
    }

    @Override
    protected InteractionEvent getOptedInEvent() {
        return InteractionEvent.USER_OPTED_INTO_PERMISSION_ACCESSIBILITY;
    }

    @Override
    protected InteractionEvent getOptedOutEvent() {
        return InteractionEvent.USER_OPTED_OUT_OF_PERMISSION_ACCESSIBILITY;
    }

    @Override
    protected InteractionEvent getOptInEvent() {
        return null;
    }

    @Override
    protected InteractionEvent getOptOutEvent() {
        return InteractionEvent.USER_DENIED_PERMISSION_ACCESSIBILITY;
    }

    @Override
    protected InteractionEvent getSawEvent() {
        return InteractionEvent.USER_SAW_PERMISSION_REQUEST_ACCESSIBILITY;
    }

    @Override
    protected void createButtonListeners(boolean shouldShowSettings) {
        LOGGER.info(String.format("%s createButtonListeners START", getClass().getSimpleName()));

        // Neither lookup is checked for null, so the layout must contain both the sure and
        // no-thanks buttons.
        View sureBtn = rootView.findViewById(R.id.sure_button_id);
        sureBtn.setOnClickListener(this::onSureButtonClick);

        View noThanksBtn = rootView.findViewById(R.id.no_thanks_button_id);
        noThanksBtn.setOnClickListener(this::onNoThanksButtonClick);

        LOGGER.info(String.format("%s createButtonListeners END", getClass().getSimpleName()));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGGER.info(String.format("%s onViewCreated START", getClass().getSimpleName()));
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so the base setup is done before the animation view is
        // hidden.
        view.findViewById(R.id.request_permission_animation_id).setVisibility(View.GONE);
        LOGGER.info(String.format("%s onViewCreated END", getClass().getSimpleName()));
    }


    @Override
    public void onResume() {
        LOGGER.info("onResume START");
        super.onResume();
        LOGGER.info("onResume DONE");
    }

    @Override
    public void onPause() {
        LOGGER.info("onPause START");
        super.onPause();
        LOGGER.info("onPause DONE");
    }


    /**
     * Reuses the dialog's deny handler, so declining here and declining in the consent dialog log
     * the same event and report the same opt-out.
     */
    private void onNoThanksButtonClick(View view) {
        onDenyClick();
    }

    @Override
    public void onAllowClick() {
        LOGGER.info("onAllowClick START");
        // Consent is stored before settings opens, so it is kept even if the user leaves settings
        // without enabling the service.
        FeatureConsentStore.getInstance().consentToFeature(getFeaturePermission());
        InteractionEvent event = getOptedInEvent();
        if(event != null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(event, "");
        }
        requestAccessibilityPermission();
        LOGGER.info("onAllowClick END");
    }

    @Override
    public void onDenyClick() {
        LOGGER.info("onDenyClick START");
        InteractionEvent event = getOptedOutEvent();
        if(event != null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(event, "");
        }
        // Reports the opt-out under REQUEST_CODE_ACCESSIBILITY, which the activity can match to
        // this request.
        getBaseActivity().onOptChanged(getRequestCode(), PermissionOptListener.OptType.OPT_OUT);
        LOGGER.info("onDenyClick END");
    }

    private void onSureButtonClick(View view) {
        // The dialog is shown on the child fragment manager with this fragment as listener, so its
        // choices return to onAllowClick and onDenyClick.
        AccessibilityServicesPermissionDialogFragment fragment = new AccessibilityServicesPermissionDialogFragment(this);
        fragment.show(getChildFragmentManager(), "Dialog");
    }

    private void requestAccessibilityPermission() {
        LOGGER.info("requestAccessibilityPermission BEGIN");

        final Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        LOGGER.info("requestAccessibilityPermission requesting accessibility settings screen");
        // Launched through the inherited settingsLauncher, whose result is expected to come back
        // to getActivityResult.
        settingsLauncher.launch(i);

        LOGGER.info("requestAccessibilityPermission END");
    }

    @Override
    public boolean getActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.info(String.format("handleActivityResult BEGIN for requestCode '%s', resultCode '%s'", requestCode, resultCode));

        boolean grantStatus = false;

        if (MainActivity.REQUEST_CODE_ACCESSIBILITY != requestCode) {
            LOGGER.info(String.format("handleActivityResult expecting requestCode '%s', received '%s', WILL IGNORE", MainActivity.REQUEST_CODE_ACCESSIBILITY, requestCode));
        } else {
            grantStatus = AccessibilityHelper.getInstance().isServiceActive();
        }

        return grantStatus;
    }

    @Override
    public boolean isBackPressEnabled() {
        return false;
    }

    /**
     * The default flow opens Accessibility settings directly. Unlike onAllowClick, it does not
     * show the consent dialog, store consent or log the opted-in event.
     */
    @Override
    protected void runDefaultPermissionFlow() {
        requestAccessibilityPermission();
    }
}
