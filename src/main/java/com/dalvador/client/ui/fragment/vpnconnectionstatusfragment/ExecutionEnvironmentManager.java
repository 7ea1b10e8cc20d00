/*
 * Drives the spinner for choosing among VPN server environments of the active type, together with
 * the confirm-and-switch flow behind it. The constructor reads the names and the active name from
 * the application's ExecutionEnvironments. onCreateView must then supply the view, because every
 * spinner lookup goes through parentView. Picking a different item opens an OK/Cancel dialog whose
 * answer arrives in onResult: OK stores the spinner's selection as the active environment and
 * broadcasts a state transition, while Cancel puts the spinner back on selectedEnvironment.
 * changeExecutionEnvironment starts the VPN and raises launchingVpn, which isLaunchingVpn and
 * clearVpnLaunch expose.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.environment.ExecutionEnvironments;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.openvpn.core.VpnStarter;
import com.dalvador.client.ui.fragment.SimpleDialogFragment;
import com.dalvador.client.ui.fragment.SimpleDialogFragmentResult;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ExecutionEnvironmentManager
//  handles the part of the display for choosing which VPN Server to use, if multiple are valid
public class ExecutionEnvironmentManager implements SimpleDialogFragment.SimpleDialogFragmentResultReceiver {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionEnvironmentManager.class);

    /**
     * The owning fragment; it supplies the contexts, the strings, the fragment manager for the
     * dialog and the state manager for broadcasts.
     */
    private final VPNConnectionStatusFragment fragment;

    // set when changeExecutionEnvironment starts the VPN, cleared by clearVpnLaunch
    private boolean launchingVpn;

    /**
     * Last environment read from the spinner by updateSelectedEnvironment, and null until then;
     * the listener compares each new pick against it.
     */
    private String selectedEnvironment = null;
    /**
     * Active environment name captured at construction; it is used only for the initial spinner
     * selection.
     */
    private String activeEnvironment;

    /**
     * Names shown in the spinner; with one name or none, the spinner and its label are hidden.
     */
    private List<String> environments = new ArrayList<>();

    // this is transient environment holder for when user clicks on a different VPN server and
    // we are waiting for confirmation on if we should switch
    private String pendingEnvironment;

    // view holding the environment spinner and its label
    private View parentView;

    /**
     * No view exists yet at this point, so the spinner itself is set up later, in onCreateView.
     */
    public ExecutionEnvironmentManager(VPNConnectionStatusFragment fragment) {
        logger.info("initExecutionEnvironmentSpinner START");

        this.fragment = fragment;

        loadEnvironments();
    }

    /**
     * Hides the spinner unless there are at least two environments. Otherwise it installs an
     * adapter over environments, selects activeEnvironment, and only then attaches the listener.
     * For example, with environments A and B and active B, position 1 is selected and
     * selectedEnvironment becomes B. When the spinner reports that selection, the listener finds
     * it equal and asks nothing.
     */
    private void configureSpinner(Context context) {
        logger.info("configureSpinner START");

        AppCompatSpinner environmentSpinner =
                parentView == null ? null : parentView.findViewById(R.id.execution_environments_spinner);
        if (environmentSpinner == null)
        {
            logger.info("configureSpinner cannot find spinner");
        } else if ((environments == null) ||
                (environments.size() <= 1) ) {
            logger.info("configureSpinner sees environment list is empty, hiding spinner");
            environmentSpinner.setVisibility(View.GONE);
        } else {
            logger.info("configureSpinner sees environment list is NOT empty, will show spinner");

            ArrayAdapter<String> executionEnvironmentSpinnerArrayAdapter = new ArrayAdapter<>(
                    context, android.R.layout.simple_spinner_item, environments);
            executionEnvironmentSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            environmentSpinner.setAdapter(executionEnvironmentSpinnerArrayAdapter);
            setSpinnerSelection(activeEnvironment);

            environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                /**
                 * Only a selection that differs from the current environment asks the user
                 * to confirm a VPN reconnect; selecting the current environment is ignored.
                 */
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    logger.info(String.format("spinner.setOnItemSelectedListener.onItemSelected START for position '%s' and id '%s'", pos, id));
                    String selectedEnvironmentItem = parent.getItemAtPosition(pos).toString();

                    // Comparing against selectedEnvironment means the reselection made after
                    // Cancel, which restores selectedEnvironment, is ignored rather than prompting
                    // again.
                    if (!selectedEnvironmentItem.equals(selectedEnvironment)) {
                        // user requesting different vpn from the one currently active

                        logger.info(String.format("spinner.setOnItemSelectedListener.onItemSelected user requesting switch to environment '%s'", selectedEnvironmentItem));

                        confirmVpnReconnect(selectedEnvironmentItem);
                    } else {
                        // user requesting same vpn as is currently active - do nothing except log it

                        logger.info(String.format("spinner.setOnItemSelectedListener.onItemSelected ignoring user requesting switch to current environment '%s'", selectedEnvironmentItem));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        logger.info("configureSpinner DONE");
    }

    /**
     * Called only from the constructor, so names added to ExecutionEnvironments afterwards do not
     * appear in this spinner.
     */
    private void loadEnvironments()
    {
        ExecutionEnvironments executionEnvironments = SavvyConnectApplication.getExecutionEnvironmentManager();
        environments = executionEnvironments.getEnvironmentNamesOfActiveType();
        activeEnvironment = executionEnvironments.getActiveEnvironmentName();
    }

    /**
     * Moves the spinner to the named environment, then records it through
     * updateSelectedEnvironment, which also sets it as the active environment. A name missing from
     * the adapter (position -1) changes nothing, and selectedEnvironment stays as it was.
     */
    private void setSpinnerSelection(String environmentToSelectString) {
        logger.info(String.format("setSpinnerSelection START for environment '%s'", environmentToSelectString));

        Spinner spinner =
                parentView == null ? null : parentView.findViewById(R.id.execution_environments_spinner);

        if (spinner == null) {
            logger.info("setSpinnerSelection cannot get spinner, parent view is null");
        } else {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
            int spinnerPosition = adapter.getPosition(environmentToSelectString);

            if (spinnerPosition == -1) {
                logger.info(String.format("setSpinnerSelection did not find environment '%s' in spinner adapter", environmentToSelectString));
            } else {
                logger.info(String.format("setSpinnerSelection settings selection for environment '%s' to item '%s'", environmentToSelectString , spinnerPosition));
                spinner.setSelection(spinnerPosition);

                updateSelectedEnvironment();
            }
        }

        logger.info(String.format("setSpinnerSelection DONE for environment '%s'", environmentToSelectString));
    }

    /**
     * Starts the VPN through VpnStarter only when the fragment has an activity context;
     * launchingVpn then stays set until clearVpnLaunch is called.
     */
    public void changeExecutionEnvironment()
    {
        logger.info("changeExecutionEnvironment START");

        Context context = fragment.getActivityContext();

        if (context == null)
        {
            logger.info("changeExecutionEnvironment no context");
        } else {
            logger.info("changeExecutionEnvironment launching vpn");
            launchingVpn = true;
            VpnStarter.startOpenVpn(true);
        }

        logger.info("changeExecutionEnvironment END");
    }

    /**
     * Stores the requested name in pendingEnvironment and asks the user to confirm, with a prompt
     * naming the currently active environment and the requested one. The dialog uses request code
     * 3 and reports back to onResult on this object. Without an activity context nothing is shown.
     */
    public void confirmVpnReconnect(String environment)
    {
        logger.info("confirmVpnReconnect START");

        Context context = fragment.getActivityContext();

        if (context == null)
        {
            logger.info("confirmVpnReconnect no context");
        } else {
            pendingEnvironment = environment;

            logger.info(String.format("confirmVpnReconnect sees current selection is '%s'", environment));

            ExecutionEnvironments executionEnvironmentManager = SavvyConnectApplication.getExecutionEnvironmentManager();

            String promptString = fragment.getString(
                    R.string.reconnect_vpn_prompt,
                    executionEnvironmentManager.getActiveEnvironmentName(),
                    environment
            );

            SimpleDialogFragment dialog =
                    SimpleDialogFragment.newOkCancelInstance(
                            3,
                            fragment.getString(R.string.switch_vpn_server),
                            promptString,
                            this);
            dialog.show(fragment.getParentFragmentManager(), "dialog");
        }

        logger.info("confirmVpnReconnect END");
    }

    /**
     * Any resultCode other than POSITIVE is handled as a cancel.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle arguments) {
        logger.info("onSimpleDataFragmentResult START");

        if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            // User clicked OK and wants to switch

            logger.info(String.format("onSimpleDataFragmentResult switching to environment '%s'", pendingEnvironment));

            // pendingEnvironment is not used here; the current selection is re-read from the spinner
            updateSelectedEnvironment();
            // The fragment's state manager takes over from here; this method does not start the
            // reconnect itself.
            fragment.getFragmentStateManager().sendStateTransitionBroadcast(
                    VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_SELECTED_DIFFERENT_VPN_SERVER);

        } else {
            // User clicked CANCEL, just reset spinner back to the original

            logger.info(String.format("onSimpleDataFragmentResult USER CANCELLED switch to environment '%s', staying with '%s'", pendingEnvironment, selectedEnvironment));
            // Reselecting the stored environment also runs updateSelectedEnvironment, which writes
            // it back as the active environment.
            setSpinnerSelection(selectedEnvironment);
        }
        logger.info("onSimpleDataFragmentResult END");
    }

    /**
     * parentView is stored before the context check, so later spinner lookups can find the view
     * even when setup is skipped here.
     */
    public void onCreateView(View view) {
        logger.info("onCreateView START");

        parentView = view;

        Context context = fragment.getContext();
        if (context == null)
        {
            logger.info("onCreateView sees no context");
            return;
        }

        if (parentView == null)
        {
            logger.info("onCreateView sees parentView is null");
            return;
        }

        configureSpinner(context);

        TextView executionEnvironmentLabel = parentView.findViewById(R.id.execution_environment_label);

        // Applies the same rule as configureSpinner, so the label disappears together with the
        // spinner.
        if ((environments == null) ||
                (environments.size() <= 1) ) {
            executionEnvironmentLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Needs both an activity context and the view; otherwise it only logs. The spinner's current
     * item becomes selectedEnvironment and is passed to setActiveEnvironmentName along with the
     * context.
     */
    public void updateSelectedEnvironment()
    {
        logger.info("updateSelectedEnvironment START");

        Context context = fragment.getActivityContext();
        if (context == null)
        {
            logger.info("updateSelectedEnvironment no context");
        } else {
            Spinner spinner =
                    parentView == null ? null : parentView.findViewById(R.id.execution_environments_spinner);
            if (spinner == null)
            {
                logger.info("updateSelectedEnvironment cannot find spinner");
            } else {
                selectedEnvironment = (String) spinner.getSelectedItem();
                logger.info(String.format("updateSelectedEnvironment sees selected environment is '%s'", selectedEnvironment));

                ExecutionEnvironments executionEnvironmentManager = SavvyConnectApplication.getExecutionEnvironmentManager();
                executionEnvironmentManager.setActiveEnvironmentName(context, selectedEnvironment);
            }
        }

        logger.info("updateSelectedEnvironment END");
    }

    /**
     * True once changeExecutionEnvironment has started the VPN, until clearVpnLaunch resets it.
     */
    public boolean isLaunchingVpn() { return launchingVpn; }

    public void clearVpnLaunch()
    {
        launchingVpn = false;
    }
}
