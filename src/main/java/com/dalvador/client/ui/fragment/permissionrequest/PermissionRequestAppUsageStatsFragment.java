/*
 * Asks for usage-access permission by opening the system Usage Access settings screen. The default
 * flow launches that screen through the inherited settingsLauncher. getActivityResult decides the
 * grant by asking UsageStatsReader whether access is now held, and does not use the result code.
 * The remaining overrides supply the texts, animations and interaction events for this request.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.text.Spanned;

import app.interaction.InteractionEvent;
import app.usage.UsageStatsReader;

import com.dalvador.client.R;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;

import permission.UsageStatsPermissionRequest;

import restriction.RestrictedPermissionFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestrictedPermissionFragment(permissionRequest = UsageStatsPermissionRequest.class)
public class PermissionRequestAppUsageStatsFragment extends AbstractPermissionRequestFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestAppUsageStatsFragment.class);


    @Override
    protected Integer getRequestCode() {
        // The same MainActivity constant is checked in getActivityResult, so both places must use
        // one code.
        return MainActivity.REQUEST_CODE_APP_USAGE_STATS;
    }

    @Override
    protected String[] getPermissions() {
        // Empty because usage access is granted in a settings screen, not through a runtime
        // permission dialog.
        return new String[0];
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ODM;
    }

    /**
     * The Usage Access settings action was added in API 21, which this annotation declares for
     * lint.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void requestUsageAccessPermission() {
        LOGGER.info("requestPermissionByAppOpsMgr BEGIN");

        final Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        LOGGER.info("requestPermissionByAppOpsMgr requesting usage access settings screen");
        // Launched through the inherited settingsLauncher, whose result is expected to come back
        // to getActivityResult.
        settingsLauncher.launch(i);
        LOGGER.info("requestPermissionByAppOpsMgr END");
    }





    @Override
    public boolean getActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.info(String.format("handleActivityResult BEGIN for requestCode '%s', resultCode '%s'", requestCode, resultCode));

        boolean grantStatus = false;

        if (MainActivity.REQUEST_CODE_APP_USAGE_STATS != requestCode) {
            LOGGER.info(String.format("handleActivityResult expecting requestCode '%s', received '%s', WILL IGNORE", MainActivity.REQUEST_CODE_APP_USAGE_STATS, requestCode));
        } else {
            grantStatus = UsageStatsReader.getInstance().hasUsageAccess();
        }

        return grantStatus;
    }

    @Override
    protected String getNoThanksButtonText() {
        return null;
    }

    @Override
    protected CharSequence getContentText() {
        LOGGER.info("getFragmentContent START");

        Spanned content = formatContent(getString(R.string.permission_content_app_usage_stats_odm));

        LOGGER.info(String.format("getFragmentContent DONE, returning '%s'", content));
        return content;
    }

    @Override
    protected CharSequence getCallToActionText() {
        LOGGER.info("getCallToActionPhrase START");

        Spanned formatted = formatContent(getString(R.string.permission_call_to_action_app_usage_stats_odm));

        LOGGER.info(String.format("getCallToActionPhrase DONE, returning '%s'", formatted));

        return formatted;
    }

    @Override
    protected CharSequence getSettingsCallToAction() {
        return null;
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.options_app_usage_stats_odm_title);
    }

    @Override
    protected String getSureButtonText() {
        return null;
    }

    @Override
    protected int getDeniedAnimationRes() {
        return R.drawable.usage_access_settings_animation;
    }

    @Override
    protected int getGrantedAnimationRes() {
        return R.drawable.android_settings_permission_notification_animation;
    }

    @Override
    protected InteractionEvent getExitedEvent() {
        return InteractionEvent.USER_EXITED_AT_CORE_FEATURE_CONSENT;
    }

    @Override
    protected InteractionEvent getOptedOutEvent() {
        return InteractionEvent.USER_OPTED_OUT_OF_PERMISSION_APP_USAGE_STATS_FOR_ODM;
    }

    @Override
    protected InteractionEvent getOptedInEvent() {
        return InteractionEvent.USER_OPTED_INTO_PERMISSION_APP_USAGE_STATS_FOR_ODM;
    }

    @Override
    protected InteractionEvent getOptInEvent() {
        return InteractionEvent.USER_GRANTED_PERMISSION_APP_USAGE_STATS_FOR_ODM;
    }

    @Override
    protected InteractionEvent getOptOutEvent() {
        return InteractionEvent.USER_DENIED_PERMISSION_APP_USAGE_STATS_FOR_ODM;
    }

    @Override
    protected InteractionEvent getSawEvent() {
        return InteractionEvent.USER_SAW_PERMISSION_REQUEST_APP_USAGE_STATS_FOR_ODM;
    }

    /**
     * The default flow goes straight to the Usage Access settings screen.
     */
    @Override
    protected void runDefaultPermissionFlow() {
        requestUsageAccessPermission();
    }
}
