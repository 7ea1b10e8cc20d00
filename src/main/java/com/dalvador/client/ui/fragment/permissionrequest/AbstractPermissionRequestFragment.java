/*
 * Base permission-request screen that subclasses configure with permission strings, texts,
 * animations and interaction events. initView rebuilds the view on creation, on start and when
 * unhidden. Each build asks shouldShowAndroidSettings whether the Sure button should lead to the
 * system permission dialog or to the app's settings page. The dialog path requests only
 * permissions not yet held and reports each result through handlePermissionsResult, which stores
 * the grant in PermissionGrantStore; a stored OPT_OUT is what later selects the settings path. The
 * settings path launches settings together with a background detect task; either the task's
 * onPermissionGranted or handleActivityResult then notifies the base activity through
 * onOptChanged.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import app.permission.PermissionListener;
import app.permission.RuntimePermissionDetectTask;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.userconsent.AbstractUserConsentFragment;

import app.interaction.InteractionEvent;
import app.permission.FeatureConsentStore;
import app.permission.PermissionGrantStore;
import permission.PermissionOptListener;
import permission.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import executor.AppExecutors;

public abstract class AbstractPermissionRequestFragment
        extends AbstractUserConsentFragment
        implements PermissionListener
{

    private static final Logger logger = LoggerFactory.getLogger(AbstractPermissionRequestFragment.class);

    /**
     * Handle of the background detect task started by the settings path. It is null until that
     * path runs, and handleActivityResult reads it so that one grant is not reported twice.
     */
    private Future<?> permissionDetectTask;

    /**
     * Set in onCreateView; initView and the button and animation helpers look up views from it, so
     * they must run after inflation.
     */
    protected View rootView;

    /**
     * Both launchers are registered in field initializers, during construction, which meets the
     * AndroidX rule that registerForActivityResult be called before the fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::handlePermissionsResult);
    /**
     * Any launch through this launcher, including one made by a subclass, returns through
     * handleActivityResult.
     */
    protected final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> handleActivityResult(result));

    /**
     * Rebuilds the texts, button listeners and animation from the current grant state. Because it
     * runs again on start and on unhide, a permission that the system will no longer prompt for
     * switches the screen to the settings branch.
     */
    private void initView() {

        logger.info(String.format("%s initView START", this.getClass().getSimpleName()));

        TextView title = rootView.findViewById(R.id.permission_needed_label_id);
        title.setText(getTitleText());

        boolean shouldShowSettings = false;

        // The settings check needs a first permission string; with none, the screen uses the
        // default flow.
        if (this.getPermissions() != null  &&  this.getPermissions().length > 0) {

            shouldShowSettings = this.shouldShowAndroidSettings();
        }

        // Setup content, and hide if there is none
        TextView content = rootView.findViewById(R.id.permission_content_id);
        if (getContentText() != null) {

            content.setText(getContentText());
            content.setVisibility(View.VISIBLE);
        } else {

            content.setVisibility(View.GONE);
        }

        // Setup call to action depending on whether we will show the android settings flow
        TextView callToAction = rootView.findViewById(R.id.permission_call_to_action_id);
        // Example: a stored OPT_OUT with no rationale offered gives the getSettingsCallToAction
        // text; every other case gives getCallToActionText.
        if (shouldShowSettings) {
            callToAction.setText(getSettingsCallToAction());
        } else {
            callToAction.setText(getCallToActionText());
        }
        logger.info(
                String.format(
                        "%s initView set call to action string to '%s'",
                        this.getClass().getSimpleName(),
                        callToAction.getText()));

        String positiveButtonText = getSureButtonText();
        // A null text leaves the label as the layout defines it; the click listener is still
        // attached by createButtonListeners.
        if (positiveButtonText != null) {
            Button positiveButton = rootView.findViewById(R.id.sure_button_id);
            positiveButton.setText(positiveButtonText);
        }

        String negativeButtonText = getNoThanksButtonText();
        if (negativeButtonText != null) {
            Button negativeButton = rootView.findViewById(R.id.no_thanks_button_id);
            negativeButton.setText(negativeButtonText);
        }

        createButtonListeners(shouldShowSettings);
        startAnimation(shouldShowSettings);

        logger.info(String.format("%s initView DONE", this.getClass().getSimpleName()));
    }

    /**
     * Consent and the opt-in interaction are recorded before any system prompt, so they are stored
     * even if the user then denies the permission.
     */
    private void onSureButtonClick(boolean shouldShowSettings, View v) {

        logger.info(String.format("%s sureButton.onClick", this.getClass().getSimpleName()));

        FeatureConsentStore.getInstance().consentToFeature(this.getFeaturePermission());

        InteractionEvent optInEvent = this.getOptedInEvent();
        if (optInEvent != null) {

            SavvyConnectApplication.getUserInteractionEventManager().logEvent(
                    optInEvent,
                    "");
        }

        // This branch was fixed when the listener was bound during the last initView.
        if (shouldShowSettings) {
            this.requestPermissionByAndroidSettings();
        } else {
            this.runDefaultPermissionFlow();
        }
    }

    private void onNoThanksButtonClick(View v) {

        logger.info("noThanksButton.onClick START");

        // When an exited event is defined, handling passes to handleOptedOut, and this method
        // sends neither the opted-out event nor onOptChanged.
        if (getExitedEvent() != null) {

            this.handleOptedOut();
        } else {
            InteractionEvent optedOutEvent = this.getOptedOutEvent();
            if (optedOutEvent != null) {

                SavvyConnectApplication.getUserInteractionEventManager().logEvent(
                        optedOutEvent,
                        "");
            }

            // Reports the opt-out under this fragment's request code without writing to
            // PermissionGrantStore, so a No Thanks tap alone does not make the settings path
            // appear later.
            this.getBaseActivity().onOptChanged(
                    this.getRequestCode(),
                    PermissionOptListener.OptType.OPT_OUT);
        }

        logger.info("noThanksButton.onClick DONE");

    }

    /**
     * Runs when the user returns from the app settings page. getActivityResult ignores the result
     * code and data and reads the live grant state, so only what the user actually changed counts.
     * A grant the detect task already reported is not reported again; a task still polling is
     * stopped, and this result reports instead.
     */
    private void handleActivityResult(ActivityResult result) {

        logger.info(String.format("%s onActivityResult START", this.getClass().getSimpleName()));
        if (permissionDetectTask != null) {
            if (permissionDetectTask.isDone() && !permissionDetectTask.isCancelled()) {
                logger.info(String.format("%s onActivityResult sees the detect task reported the grant", this.getClass().getSimpleName()));
                return;
            }
            permissionDetectTask.cancel(true);
        }

        boolean permissionGranted = this.getActivityResult(
                this.getRequestCode(),
                result.getResultCode(),
                result.getData());
        logger.info(
                String.format(
                        "%s onActivityResult for request code '%s' sees activity result is '%s'",
                        this.getClass().getSimpleName(),
                        this.getRequestCode(),
                        permissionGranted));

        InteractionEvent resultEvent;
        // The event is chosen from the live grant state. getActivityResult has already notified
        // the base activity, so this step only logs the interaction.
        if (permissionGranted) {
            resultEvent = this.getOptInEvent();
        } else {
            resultEvent = this.getOptOutEvent();
        }

        if (resultEvent != null) {

            SavvyConnectApplication.getUserInteractionEventManager().logEvent(
                    resultEvent,
                    "");
        }

        logger.info(String.format("%s onActivityResult DONE", this.getClass().getSimpleName()));
    }

    /**
     * Checks the first permission only and reports OPT_IN or OPT_OUT to the base activity under
     * the given request code. It returns true exactly when the report was OPT_IN. The result code
     * and data are not used in this default, and subclasses may override it. Unlike
     * handlePermissionsResult, it does not update PermissionGrantStore.
     */
    protected boolean getActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        logger.info(String.format("%s getActivityResult START", this.getClass().getSimpleName()));

        // Read the grant state of the first permission directly
        String[] permissions = this.getPermissions();
        // With no permissions, null is handed to PermissionChecker; only index 0 is read even when
        // the subclass lists several.
        String singlePermission = ((permissions != null) && (permissions.length != 0))
                ? permissions[0]
                : null;
        boolean permissionGranted = PermissionChecker.isPermissionGranted(singlePermission);
        PermissionOptListener.OptType dismissAction =
                permissionGranted
                        ? PermissionOptListener.OptType.OPT_IN
                        : PermissionOptListener.OptType.OPT_OUT;

        logger.info(
                String.format(
                        "%s getActivityResult extracted dismiss action '%s', telling listeners",
                        this.getClass().getSimpleName(),
                        dismissAction));
        this.getBaseActivity().onOptChanged(requestCode, dismissAction);

        boolean returnVal = dismissAction == PermissionOptListener.OptType.OPT_IN;
        logger.info(
                String.format(
                        "%s getActivityResult DONE, returning '%s'",
                        this.getClass().getSimpleName(),
                        returnVal));

        return returnVal;
    }

    /**
     * Creates the dialog by reflection, so the class needs an accessible no-argument constructor.
     * An access failure is logged and nothing is shown, while an instantiation failure is rethrown
     * unchecked.
     */
    private void showLearnMore(Class learnMoreFragmentClass, View v) {

        try {

            DialogFragment newFragment =
                    (DialogFragment) learnMoreFragmentClass.newInstance();
            newFragment.show(this.getChildFragmentManager(), "Dialog");

        } catch (IllegalAccessException iae) {

            logger.error("Caught exception showing learn more fragment");

        } catch (java.lang.InstantiationException ie) {

            throw new RuntimeException(ie);
        }
    }

    /**
     * getPermissions must be non-null here, since the loop iterates it directly. Example: with
     * permissions {A, B} and A already held, the system dialog asks for [B] only, and
     * handlePermissionsResult later sees just B. With both held, no dialog appears and OPT_IN is
     * reported at once.
     */
    private void requestPermission() {

        logger.info(String.format("%s requestPermission START", this.getClass().getSimpleName()));

        // Request permission(s) from the system, several if we have to
        List<String> notAlreadyGrantedList = new ArrayList<String>();
        for (String permission : this.getPermissions()) {

            if (ContextCompat.checkSelfPermission(
                    this.getBaseActivity(),
                    permission) == PackageManager.PERMISSION_GRANTED) {

                logger.info(
                        String.format(
                                "%s requestPermission sees permission '%s' is already granted, will not request",
                                this.getClass().getSimpleName(),
                                permission));
            } else {

                logger.info(
                        String.format(
                                "%s requestPermission sees permission '%s' is NOT already granted, will request",
                                this.getClass().getSimpleName(),
                                permission));
                notAlreadyGrantedList.add(permission);
            }
        }

        // This branch sends a single OPT_IN and skips both the interaction event and
        // PermissionGrantStore.
        if (notAlreadyGrantedList.size() == 0) {

            // Case where all permissions are already granted
            logger.info(
                    String.format(
                            "%s requestPermission sees all permissions are already granted",
                            this.getClass().getSimpleName()));
            this.getBaseActivity().onOptChanged(
                    this.getRequestCode(),
                    PermissionOptListener.OptType.OPT_IN);
        } else {

            // Case where we have to request the permissions
            logger.info(
                    String.format(
                            "%s requestPermission sees permission(s) '%s' is NOT granted, requesting now",
                            this.getClass().getSimpleName(),
                            Arrays.toString(this.getPermissions())));
            String[] notAlreadyGrantedArray =
                    notAlreadyGrantedList.toArray(new String[notAlreadyGrantedList.size()]);
            this.permissionLauncher.launch(notAlreadyGrantedArray);
        }

        logger.info(String.format("%s requestPermission DONE", this.getClass().getSimpleName()));
    }

    /**
     * The settings page is this app's details screen, addressed by a package URI built from the
     * app's package name.
     */
    private void requestPermissionByAndroidSettings() {

        logger.info(
                String.format(
                        "%s requestPermissionByAndroidSettings START",
                        this.getClass().getSimpleName()));

        Intent intent  = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getBaseActivity().getPackageName(), null);
        intent.setData(uri);

        logger.info(
                String.format(
                        "%s requestPermissionByAndroidSettings requesting app settings screen",
                        this.getClass().getSimpleName()));
        settingsLauncher.launch(intent);

        // The detect task starts after settings is launched, so it watches while the user is away.
        // It receives this fragment as its PermissionListener.
        this.startRuntimePermissionDetectTask();

        logger.info(
                String.format(
                        "%s requestPermissionByAndroidSettings DONE",
                        this.getClass().getSimpleName()));
    }

    /**
     * The settings branch shows the granted animation resource and the default branch shows the
     * denied one. The drawable is started only if it is an AnimationDrawable; any other type
     * raises a ClassCastException, which is caught and logged.
     */
    private void startAnimation(boolean shouldShowSettings) {

        logger.info(
                String.format(
                        "%s startAnimation BEGIN, will%s show android settings",
                        this.getClass().getSimpleName(),
                        shouldShowSettings ? " NOT" : ""));
        ImageView featureImage =
                rootView.findViewById(R.id.request_permission_animation_id);
        featureImage.setImageResource(
                shouldShowSettings
                        ? getGrantedAnimationRes()
                        : getDeniedAnimationRes());

        try {

            AnimationDrawable frameAnimation = (AnimationDrawable) featureImage.getDrawable();
            if (frameAnimation != null) {
                frameAnimation.start();
            }

        } catch (Exception e) {

            // NOTE: this throws if the drawable is not actually an animation drawable
            logger.info(
                    String.format(
                            "%s onWindowFocusChanged drawable is not an animation",
                            this.getClass().getSimpleName()));
        }

        logger.info(String.format("%s startAnimation DONE", this.getClass().getSimpleName()));
    }

    /**
     * A still-running task is cancelled with interruption before its handle is replaced, so only
     * the newest task is tracked. Index 0 is safe because this is reached only from the settings
     * branch, which shouldShowAndroidSettings allows only for a non-empty array.
     */
    private void startRuntimePermissionDetectTask() {

        logger.info("startRuntimePermissionDetectTask START");

        if (permissionDetectTask != null  &&  !permissionDetectTask.isDone()) {

            logger.info("startRuntimePermissionDetectTask cancelling stale task");
            this.permissionDetectTask.cancel(true);
        }

        logger.info("startRuntimePermissionDetectTask starting a fresh task");
        this.permissionDetectTask =
                AppExecutors.getInstance().submit(
                        new RuntimePermissionDetectTask(
                                this,
                                getPermissions()[0]));

        logger.info("startRuntimePermissionDetectTask DONE");
    }

    /**
     * Each call rebinds both buttons that exist in the layout. The Sure lambda captures
     * shouldShowSettings by value, so its branch stays fixed until the next call; a subclass
     * overriding this replaces both click handlers.
     */
    protected void createButtonListeners(boolean shouldShowSettings) {

        logger.info(String.format("%s createButtonListeners START", this.getClass().getSimpleName()));

        Button positiveButton = rootView.findViewById(R.id.sure_button_id);
        Button negativeButton = rootView.findViewById((R.id.no_thanks_button_id));

        if (positiveButton != null) {
            positiveButton.setOnClickListener(v -> onSureButtonClick(shouldShowSettings, v));
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener(v -> onNoThanksButtonClick(v));
        }

        logger.info(String.format("%s createButtonListeners DONE", this.getClass().getSimpleName()));
    }

    /**
     * The first entry drives the settings check, the settings-return result and the detect task.
     */
    protected abstract String[] getPermissions();

    /**
     * Returning null, the default, leaves the learn-more link untouched by onViewCreated.
     */
    protected Class<? extends DialogFragment> getLearnMoreFragmentClass() {
        return null;
    }

    protected abstract CharSequence getSettingsCallToAction();

    protected abstract String getNoThanksButtonText();

    protected abstract String getSureButtonText();

    protected abstract int getDeniedAnimationRes();

    protected abstract int getGrantedAnimationRes();

    /**
     * Logged after system-dialog and settings results; a null event skips logging.
     */
    protected abstract InteractionEvent getOptOutEvent();

    protected abstract InteractionEvent getOptInEvent();

    /**
     * Consented to in FeatureConsentStore when Sure is tapped, before any permission prompt.
     */
    protected abstract FeaturePermissionEnum getFeaturePermission();

    /**
     * Used by the non-settings branch of the Sure button; by default it runs the system-dialog
     * request with already-held permissions filtered out.
     */
    protected void runDefaultPermissionFlow() {

        this.requestPermission();
    }

    /**
     * initView runs here right after inflation and again in onStart, so on first display it runs
     * twice.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState) {

        logger.info(String.format("%s onCreateView START", this.getClass().getSimpleName()));

        // Apply layout, and hook up listeners
        this.rootView =
                inflater.inflate(R.layout.activity_permission_request, parent, false);

        this.initView();

        logger.info(String.format("%s onCreateView DONE", this.getClass().getSimpleName()));

        return this.rootView;
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {

        logger.info(String.format("%s onViewCreated START", this.getClass().getSimpleName()));
        super.onViewCreated(view, savedInstanceState);

        Class learnMoreFragmentClass = getLearnMoreFragmentClass();

        // The link is made visible and wired only when a subclass supplies a dialog class.
        if (learnMoreFragmentClass != null) {

            TextView learnMore = view.findViewById(R.id.learn_more_link_id);
            learnMore.setVisibility(View.VISIBLE);
            learnMore.setText(this.getLearnMoreContent());
            learnMore.setOnClickListener(v -> showLearnMore(learnMoreFragmentClass, v));
        }
        logger.info(String.format("%s onViewCreated END", this.getClass().getSimpleName()));
    }

    /**
     * The text is built from a string resource through formatContent; subclasses may override it.
     */
    protected CharSequence getLearnMoreContent() {

        logger.info("getLearnMoreContent START");
        Spanned learnMoreContent = this.formatContent(this.getString(R.string.want_to_learn_more));
        logger.info(
                String.format("getLearnMoreContent DONE, returning '%s'", learnMoreContent));
        return learnMoreContent;
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {

        logger.info(String.format("%s onHiddenChanged START", this.getClass().getSimpleName()));
        super.onHiddenChanged(isHidden);

        // Re-render when the fragment becomes visible again
        if (!isHidden) {

            // Re-rendering on becoming visible lets the settings branch reflect grant changes made
            // while hidden.
            this.initView();
        }

        logger.info(String.format("%s onHiddenChanged DONE", this.getClass().getSimpleName()));
    }

    @Override
    public void onPause() {

        logger.info(String.format("%s onPause START", this.getClass().getSimpleName()));
        super.onPause();
        logger.info(String.format("%s onPause DONE", this.getClass().getSimpleName()));
    }

    /**
     * Receives both the system-dialog result and the one-entry map from onPermissionGranted. An
     * empty map means the request was cancelled, so no event is logged, nothing is stored and
     * nothing is reported. Otherwise each entry is handled separately, in the map's iteration
     * order. Example: {A: true, B: false} logs one opt-in and one opt-out event, stores OPT_IN for
     * A and OPT_OUT for B, and calls onOptChanged twice with the same request code.
     */
    public void handlePermissionsResult(Map<String, Boolean> isGrantedMap) {

        int requestCode = getRequestCode();
        logger.info(String.format("%s handlePermissionsResult START for requestCode '%s'", this.getClass().getSimpleName(), requestCode));

        if (isGrantedMap.size() <= 0) {

            // Case where the request got cancelled
            logger.info(String.format("%s handlePermissionsResult sees the permission request for requestCode %s was cancelled", this.getClass().getSimpleName(), requestCode));
        } else {

            for (Map.Entry<String, Boolean> entry : isGrantedMap.entrySet()) {
                logger.info(
                        String.format(
                                "%s handlePermissionsResult for requestCode '%s' sees permission '%s' %s granted",
                                this.getClass().getSimpleName(),
                                requestCode,
                                entry.getKey(),
                                entry.getValue() ? "IS" : "IS NOT"));
                PermissionOptListener.OptType optType;
                if (entry.getValue()) {

                    InteractionEvent optInEvent = this.getOptInEvent();
                    if (optInEvent != null) {

                        SavvyConnectApplication.getUserInteractionEventManager().logEvent(
                                optInEvent,
                                "");
                    }

                    optType = PermissionOptListener.OptType.OPT_IN;
                } else {

                    InteractionEvent optOutEvent = this.getOptOutEvent();
                    if (optOutEvent != null) {

                        SavvyConnectApplication.getUserInteractionEventManager().logEvent(
                                optOutEvent,
                                "");
                    }

                    optType = PermissionOptListener.OptType.OPT_OUT;
                }
                // A stored OPT_OUT is what shouldShowAndroidSettings reads later to pick the
                // settings path.
                PermissionGrantStore.getInstance().setGrant(entry.getKey(), optType);
                this.getBaseActivity().onOptChanged(requestCode, optType);
            }
        }

        logger.info(String.format("%s handlePermissionsResult DONE for requestCode '%s'", this.getClass().getSimpleName(), requestCode));
    }

    @Override
    public void onResume() {

        logger.info(String.format("%s onResume START", this.getClass().getSimpleName()));
        super.onResume();
        logger.info(String.format("%s onResume DONE", this.getClass().getSimpleName()));
    }

    @Override
    public void onStart() {

        logger.info(String.format("%s onStart START", this.getClass().getSimpleName()));
        super.onStart();
        // Rebuilding here refreshes the screen when the fragment starts again, for example after
        // the user returns from the settings page.
        initView();
        logger.info(String.format("%s onStart DONE", this.getClass().getSimpleName()));
    }

    /**
     * Only the first permission is checked. Trace: never requested means no stored grant, so the
     * result is false and the dialog is used. Denied once means OPT_OUT is stored but a rationale
     * is offered, so the result is still false. Denied and no longer offered a rationale means
     * OPT_OUT with no rationale, so the result is true and the settings page is used.
     */
    protected boolean shouldShowAndroidSettings() {

        logger.info(String.format("%s shouldShowAndroidSettings START", this.getClass().getSimpleName()));
        boolean shouldShowAndroidSettings = false;

        String[] permissions = this.getPermissions();
        if (permissions == null  ||  permissions.length == 0) {

            logger.info(
                    String.format(
                            "%s shouldShowAndroidSettings sees there are no android permission strings",
                            this.getClass().getSimpleName()));
        } else {

            PermissionOptListener.OptType localOptStatus = PermissionGrantStore.getInstance().getGrant(permissions[0]);
            boolean canShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.getBaseActivity(), permissions[0]);
            shouldShowAndroidSettings =
                    !canShowRationale
                            && (localOptStatus != null)
                            && localOptStatus.equals(PermissionOptListener.OptType.OPT_OUT);
        }

        logger.info(
                String.format(
                        "%s shouldShowAndroidSettings DONE, returning '%s'",
                        this.getClass().getSimpleName(),
                        shouldShowAndroidSettings));

        return shouldShowAndroidSettings;
    }

    /**
     * PermissionListener callback, with this fragment as the listener given to the detect task.
     * MainActivity.regainForegroundControl runs first. The grant is then fed through
     * handlePermissionsResult as a one-entry OPT_IN result, which logs the opt-in event, stores
     * the grant and notifies the base activity.
     */
    @Override
    public void onPermissionGranted(String permissionString) {

        MainActivity.regainForegroundControl();

        Map<String, Boolean> grantResultMap = new HashMap<>();
        grantResultMap.put(permissionString, Boolean.TRUE);
        this.handlePermissionsResult(grantResultMap);
    }
}
