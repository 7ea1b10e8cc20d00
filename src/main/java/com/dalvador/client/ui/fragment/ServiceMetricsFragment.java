/*
 * Shows the metrics kept by the ServiceMetricsManager singleton and lets the user reset them. A
 * service spinner and an endpoint spinner choose the scope, and each list starts with an 'All'
 * entry. refreshSpinners rebuilds both lists from the manager, restores the remembered names and
 * redraws the grid through updateDisplay. The remembered names are static fields, so every
 * instance of the fragment shares them. The clear buttons open a confirmation dialog, and its
 * result picks which manager clear or reset call runs. While resumed, the fragment listens for
 * metrics changes and refreshes on each one.
 */
package com.dalvador.client.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dalvador.client.R;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.core.service.metrics.MetricsListener;
import com.dalvador.core.service.metrics.ServiceMetrics;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import restriction.RestrictedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shows service and endpoint execution metrics */
@RestrictedFragment(requiredFeaturePermission=FeaturePermissionEnum.SERVICE_METRICS)
public class ServiceMetricsFragment extends BaseFragment implements MetricsListener
{
    private static final Logger logger = LoggerFactory.getLogger(ServiceMetricsFragment.class);

    /**
     * The last service name acted on. Because the field is static, every instance shares it and it
     * outlives one view. It is null until the first refreshSpinners, where getPosition(null)
     * returns -1 and the field falls back to the 'All' label.
     */
    private static String selectedService;
    /**
     * The last endpoint name acted on, static like the service field and shared the same way.
     * refreshSpinners sets it to the 'All' label when the name is no longer in the endpoint list.
     */
    private static String selectedEndpoint;

    /**
     * Set in onCreateView. Every method here finds its spinners, buttons and grid through this
     * view, so each one depends on onCreateView having run first.
     */
    private View rootView;

    /** Receives the result of the endpoint reset dialog */
    private final SimpleDialogFragment.SimpleDialogFragmentResultReceiver endpointDialogReceiver = ServiceMetricsFragment.this::onEndpointDialogResult;

    /** Receives the result of the service reset dialog */
    private final SimpleDialogFragment.SimpleDialogFragmentResultReceiver serviceDialogReceiver = ServiceMetricsFragment.this::onServiceDialogResult;

    /**
     * Runs for the 'All' answer in the endpoint dialog. It calls clearService for the service now
     * shown in the spinner, then rebuilds the spinners so that removed names disappear.
     */
    private void resetServiceMetrics()
    {
        Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
        String selectedService = (String)serviceSpinner.getSelectedItem();
        ServiceMetricsManager.getInstance().clearService(selectedService);
        refreshSpinners();
    }

    /**
     * Runs for the 'All' answer in the service dialog and clears metrics for every service.
     */
    private void resetAllServices()
    {
        ServiceMetricsManager.getInstance().clearAll();
        refreshSpinners();
    }

    /**
     * Runs for the 'Endpoint' answer. It reads the service and endpoint from the spinners, not
     * from the static fields, and clears only that one endpoint.
     */
    private void resetSelectedEndpoint()
    {
        Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
        String selectedService = (String)serviceSpinner.getSelectedItem();

        Spinner endpointSpinner = rootView.findViewById(R.id.endpoint_spinner);
        String selectedEndpoint =  (String)endpointSpinner.getSelectedItem();

        ServiceMetricsManager.getInstance().clearEndpoint(selectedService, selectedEndpoint);
        refreshSpinners();
    }

    /**
     * Runs for the 'Service' answer. It calls resetService, which is a different manager call from
     * the clearService used by resetServiceMetrics.
     */
    private void resetSelectedService()
    {
        Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
        String selectedService = (String)serviceSpinner.getSelectedItem();
        ServiceMetricsManager.getInstance().resetService(selectedService);
        refreshSpinners();
    }

    /**
     * Wires both selection handlers. Each one compares the chosen name with the remembered static
     * name and acts only when they differ. The handler runs its update before it stores the new
     * name, so during onServiceSelected the static field still holds the previous service.
     */
    private void registerSpinnerListeners(Spinner serviceSpinner, Spinner endpointSpinner)
    {
        /* register service spinner item selection handler */
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                /* get selected service text */
                String newSelectedService = parent.getItemAtPosition(pos).toString();

                if (!newSelectedService.equals(selectedService))
                {
                    logger.info(String.format("serviceSpinner.setOnItemSelectedListener.onItemSelected user changed service of interest to '%s'", newSelectedService));
                    onServiceSelected(newSelectedService);
                    selectedService = newSelectedService;
                }
                else
                {
                    logger.info(String.format("serviceSpinner.setOnItemSelectedListener.onItemSelected ignoring user requesting switch to current service '%s'", newSelectedService));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        /* register endpoint spinner item selection handler */
        endpointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // get selected endpoint text
                String newSelectedEndpoint = parent.getItemAtPosition(pos).toString();

                if (!newSelectedEndpoint.equals(selectedEndpoint))
                {
                    logger.info(String.format("endpointSpinner.setOnItemSelectedListener.onItemSelected user changed endpoint of interest to '%s'", newSelectedEndpoint));
                    // Changing the endpoint only changes the grid, so a redraw is enough here. The
                    // endpoint list itself depends on the service alone.
                    onEndpointChanged();
                    selectedEndpoint = newSelectedEndpoint;
                }
                else
                {
                    logger.info(String.format("endpointSpinner.setOnItemSelectedListener.onItemSelected ignoring user requesting switch to current endpoint '%s'", newSelectedEndpoint));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * One listener serves both clear buttons, and onClearButtonClick tells them apart by view id.
     */
    private final View.OnClickListener clearButtonListener = view -> onClearButtonClick(view);

    private void setClearButtonListeners()
    {
        ImageButton btn = rootView.findViewById(R.id.service_metrics_clear_button);
        btn.setOnClickListener(clearButtonListener);

        btn = rootView.findViewById(R.id.endpoint_metrics_clear_button);
        btn.setOnClickListener(clearButtonListener);
    }

    /**
     * Gives each spinner an empty adapter before any listener or refresh runs, because
     * refreshSpinners and onServiceSelected cast and fill the adapters that already exist. When
     * there is no activity context, this setup is skipped.
     */
    private void initSpinners()
    {
        logger.info("initSpinners START");
        Context context = getActivityContext();
        if (context == null)
        {
            logger.info("initSpinners no context");
        }
        else
        {
            Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
            {
                /* create service spinner adapter without static content */
                final ArrayAdapter<String> serviceAdapter =
                    new ArrayAdapter<>(context, R.layout.drawer_list_item,
                                       new ArrayList<String>());

                /* set the drop down list view style */
                serviceAdapter.
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                /* set the adapter in the service spinner */
                serviceSpinner.setAdapter(serviceAdapter);
            }

            final Spinner endpointSpinner = rootView.findViewById(R.id.endpoint_spinner);
            {
                /* create endpoint spinner adapter without static content */
                final ArrayAdapter<String> endpointAdapter =
                    new ArrayAdapter<>(context, R.layout.drawer_list_item,
                                       new ArrayList<String>());

                /* set the drop down list view style */
                endpointAdapter.
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                /* set the adapter in the endpoint spinner */
                endpointSpinner.setAdapter(endpointAdapter);
            }
            registerSpinnerListeners(serviceSpinner, endpointSpinner);
            // Fills both lists and the grid right away from the manager's current data.
            refreshSpinners();
        }
        logger.info("initSpinners END");
    }

    /**
     * Neither clear button resets anything directly. Each one first opens a confirmation dialog.
     */
    private void onClearButtonClick(final View view)
    {
        switch (view.getId())
        {
        case R.id.service_metrics_clear_button :
            logger.info("metricsClearButtonsListener.onClick service_metrics_clear_button");
            showServiceResetDialog();
            break;

        case R.id.endpoint_metrics_clear_button :
            logger.info("metricsClearButtonsListener.onClick endpoint_metrics_clear_button");
            showEndpointResetDialog();
            break;
        }
    }

    /** Handles response from dialog fragment */
    private void onServiceDialogResult(int requestCode, int resultCode, Bundle result)
    {
        // The service dialog labels its negative button 'Service' and its positive button 'All'.
        // NEGATIVE therefore resets the selected service and POSITIVE clears every service.
        // NEUTRAL (cancel) matches neither branch and does nothing. requestCode and the bundle are
        // not used.
        logger.info(String.format("onSimpleDataFragmentResult got activity result '%s'", resultCode));

        // Process the requested reset
        if (resultCode == SimpleDialogFragmentResult.NEGATIVE.getValue())
        {
            // service button, one service reset
            resetSelectedService();
        }
        else if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue())
        {
            // all button, all services reset
            resetAllServices();
        }
    }

    /** Handles response from dialog fragment */
    private void onEndpointDialogResult(int requestCode, int resultCode, Bundle result)
    {
        // The endpoint dialog labels its negative button 'Endpoint' and its positive button 'All'.
        // NEGATIVE clears the selected endpoint, POSITIVE clears every endpoint of the selected
        // service, and cancel does nothing.
        logger.info(String.format("onSimpleDataFragmentResult got activity result '%s'", resultCode));

        // Process the requested reset
        if (resultCode == SimpleDialogFragmentResult.NEGATIVE.getValue())
        {
            // endpoint button, one endpoint reset
            resetSelectedEndpoint();
        }
        else if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue())
        {
            // all button, all endpoints reset for selected service
            resetServiceMetrics();
        }
    }

    /**
     * The message is built from the current spinner texts. For example, service 'Orders' with
     * endpoint 'All' gives 'Reset Orders service metrics for All endpoint or All endpoints?'. The
     * answer reaches onEndpointDialogResult through endpointDialogReceiver, which is bound to this
     * fragment instance.
     */
    private void showEndpointResetDialog()
    {
        SimpleDialogFragment resetEndpointDialog = SimpleDialogFragment.newInstance(1 /* requestCode */,
                                                                                    "Metrics Reset",
                                                                                    String.format("Reset %s service metrics for %s endpoint or All endpoints?",
                                                                                              (String)((Spinner)rootView.findViewById(R.id.service_spinner)).getSelectedItem(),
                                                                                              (String)((Spinner)rootView.findViewById(R.id.endpoint_spinner)).getSelectedItem()),
                                                                                    R.string.capitalized_all /* positiveButton */,
                                                                                    R.string.capitalized_endpoint /* negativeButton */,
                                                                                    android.R.string.cancel /* neutralButton */,
                                                                                    endpointDialogReceiver);
        resetEndpointDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Follows the same pattern for services: the message names only the selected service, and the
     * answer reaches onServiceDialogResult through serviceDialogReceiver.
     */
    private void showServiceResetDialog()
    {
        SimpleDialogFragment resetServiceDialog = SimpleDialogFragment.newInstance(1 /* requestCode */,
                                                                                   "Metrics Reset",
                                                                                   String.format("Reset metrics for %s service or All services?",
                                                                                              (String)((Spinner)rootView.findViewById(R.id.service_spinner)).getSelectedItem()),
                                                                                   R.string.capitalized_all /* positiveButton */,
                                                                                   R.string.capitalized_service /* negativeButton */,
                                                                                   android.R.string.cancel /* neutralButton */,
                                                                                   serviceDialogReceiver);
        resetServiceDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Rebuilds the endpoint list after the user picks a service. Position 0 is the 'All' service,
     * so the endpoint spinner is then disabled and holds only its own 'All' entry. Any other
     * position loads that service's endpoint names.
     */
    private void onServiceSelected(final String serviceName)
    {
        Spinner endpointSpinner = rootView.findViewById(R.id.endpoint_spinner);
        Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);

        // disable endpoint selector if service is 'All'
        if(serviceSpinner.getSelectedItemPosition() == 0)
        {
            endpointSpinner.setEnabled(false);
        }
        else
        {
            endpointSpinner.setEnabled(true);
        }

        ArrayList<String> endpointNames = new ArrayList<String>();
        if (serviceSpinner.getSelectedItemPosition() != 0)
        {
            // fillAdapter sorts, and inserts 'All' into, whatever list object this call returns.
            endpointNames = ServiceMetricsManager.getInstance().getEndpointNames(serviceName);
        }

        /* get the endpoint spinner adapter */
        ArrayAdapter<String> endpointAdapter = (ArrayAdapter<String>)endpointSpinner.getAdapter();

        /* re-fill the adapter from the updated list of endpoint names */
        fillAdapter(endpointAdapter, endpointNames);

        // Keeps the earlier endpoint when the new service also has it. For example, the list [All,
        // alpha, beta] with selectedEndpoint 'beta' selects index 2, while a name the service
        // lacks falls back to index 0, 'All'. The size check passes whenever the adapter exists,
        // because fillAdapter has just added 'All'.
        int indexOfCurrentEndpoint = 0; // default to 'All'
        if (endpointNames.size() > 0)
        {
            if(selectedEndpoint != null)
            {
                int nextEndpointIndex = endpointAdapter.getPosition(selectedEndpoint);
                if(nextEndpointIndex != -1)
                {
                    indexOfCurrentEndpoint = nextEndpointIndex;
                }
            }
            endpointSpinner.setSelection(indexOfCurrentEndpoint);
        }

        // Redraws at once rather than waiting for the endpoint handler, which fires only when the
        // endpoint name actually changes.
        updateDisplay();
    }

    /**
     * Rebuilds both spinners from the manager and restores the remembered selections. It runs at
     * start, on resume, after each reset and on every metrics change.
     */
    private void refreshSpinners()
    {
        Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
        ArrayAdapter<String> serviceAdapter = (ArrayAdapter<String>)serviceSpinner.getAdapter();
        ArrayList<String> serviceNames = ServiceMetricsManager.getInstance().getServiceNames();
        fillAdapter(serviceAdapter, serviceNames);
        int indexOfCurrentService = serviceAdapter.getPosition(selectedService); // -1 if not found
        if (indexOfCurrentService == -1)
        {
            // After fillAdapter, the first entry of the list is the 'All' label, so a null or
            // missing remembered service becomes 'All'. For example, a remembered 'billing' that a
            // reset removed gives -1, which leads to 'All' at index 0.
            selectedService = serviceNames.get(0);
            indexOfCurrentService = 0;
        }
        serviceSpinner.setSelection(indexOfCurrentService);

        Spinner endpointSpinner = rootView.findViewById(R.id.endpoint_spinner);
        ArrayAdapter<String> endpointAdapter = (ArrayAdapter<String>)endpointSpinner.getAdapter();
        // This is a fresh list filled with addAll, so the sort and insert done by fillAdapter
        // touch only this copy. When the service is at position 0 ('All'), the list stays empty
        // and the spinner shows only its 'All' entry.
        ArrayList<String> endpointNames = new ArrayList<String>();
        if (indexOfCurrentService != 0)
        {
            endpointNames.addAll(ServiceMetricsManager.getInstance().getEndpointNames(selectedService));
        }
        fillAdapter(endpointAdapter, endpointNames);
        int indexOfCurrentEndpoint = endpointAdapter.getPosition(selectedEndpoint); // -1 if not found
        if (indexOfCurrentEndpoint == -1)
        {
            selectedEndpoint = getString(R.string.capitalized_all);
            indexOfCurrentEndpoint = 0;
        }
        endpointSpinner.setSelection(indexOfCurrentEndpoint);

        // disable endpoint selector if service is 'All'
        if(serviceSpinner.getSelectedItemPosition() == 0)
        {
            endpointSpinner.setEnabled(false);
        }
        else
        {
            endpointSpinner.setEnabled(true);
        }

        updateDisplay();
    }

    /**
     * Replaces the adapter's content with the names sorted case-insensitively and 'All' at index
     * 0, so [beta, Alpha] becomes [All, Alpha, beta]. It sorts and inserts into the list it is
     * given, so the caller's list changes too. A null adapter leaves both the adapter and the list
     * untouched.
     */
    private void fillAdapter(ArrayAdapter<String> adapter, ArrayList<String> collectionToDisplay)
    {
        if (adapter != null)
        {
            adapter.clear();
            Collections.sort(collectionToDisplay, (x, y) -> x.compareToIgnoreCase(y));
            collectionToDisplay.add(0, getString(R.string.capitalized_all));
            adapter.addAll(collectionToDisplay);
        }
    }

    /**
     * Picks the metrics map by spinner position, not by name. Service position 0 means all
     * services, endpoint position 0 means the whole selected service, and any other position means
     * one endpoint. Nothing is redrawn when either spinner has no selection or there is no
     * activity context.
     */
    private void updateDisplay()
    {
        logger.info("updateDisplay START");
        Context context = getActivityContext();
        if (context == null)
        {
            logger.info("updateDisplay no context");
        }
        else
        {
            GridView metricsGrid = rootView.findViewById(R.id.metricsPropertiesGrid);

            Spinner serviceSpinner = rootView.findViewById(R.id.service_spinner);
            Spinner endpointSpinner = rootView.findViewById(R.id.endpoint_spinner);

            String selectedService = (String)serviceSpinner.getSelectedItem();
            String selectedEndpoint = (String)endpointSpinner.getSelectedItem();

            if (selectedService != null && selectedEndpoint != null)
            {
                Map<String, String> displayableMetrics;
                if(serviceSpinner.getSelectedItemPosition() == 0)
                {
                    displayableMetrics = ServiceMetricsManager.getInstance().getDisplayableMetricsForAllServices();
                }
                else if(endpointSpinner.getSelectedItemPosition() == 0)
                {
                    displayableMetrics = ServiceMetricsManager.getInstance().getDisplayableMetricsForService(selectedService);
                }
                else
                {
                    displayableMetrics = ServiceMetricsManager.getInstance().getDisplayableEndpointMetrics(selectedService, selectedEndpoint);
                }

                // Flattens the map into alternating key and value strings in the map's key order,
                // each string becoming its own grid cell. For example, {count=3, avg=12ms} becomes
                // [count, 3, avg, 12ms].
                List<String> formattedMetrics = new ArrayList<String>();
                for (String key : displayableMetrics.keySet())
                {
                    formattedMetrics.add(key);
                    formattedMetrics.add(displayableMetrics.get(key));
                }

                metricsGrid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, formattedMetrics));
            }
        }
        logger.info("updateDisplay END");
    }

    /**
     * The buttons and spinners are wired here because they need rootView. initSpinners also
     * performs the first refresh.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        logger.info("onCreateView");
        /* inflate the root view of this fragment (R.layout.activity_service_metrics) */
        rootView = inflater.inflate(R.layout.activity_service_metrics,
                                    container,
                                    false);
        setClearButtonListeners();
        initSpinners();
        return rootView;
    }

    /** Pause: stops listening for metrics changes */
    @Override
    public void onPause()
    {
        logger.info("onPause, un-registering as ServiceEndpointExecutionMetricsListener");
        // Must stay paired with the addListener in onResume, so the manager keeps no reference to this
        // fragment between the two.
        ServiceMetricsManager.getInstance().removeListener(this);
        super.onPause();
    }

    /** Resume: listens for metrics changes and refreshes the spinners */
    @Override
    public void onResume()
    {
        logger.info("onResume, registering as ServiceEndpointExecutionMetricsListener");
        // Registering before the refresh means that a change arriving after the refresh triggers
        // another refresh.
        ServiceMetricsManager.getInstance().addListener(this);
        refreshSpinners();
        super.onResume();
    }

    /** Start */
    @Override
    public void onStart()
    {
        logger.info("onStart");
        super.onStart();
    }

    private void onEndpointChanged()
    {
        updateDisplay();
    }

    /**
     * The refresh is posted with runOnUiThread because it touches views. The map argument is
     * ignored, and fresh names and metrics are read from the manager instead.
     */
    @Override
    public void onMetricsChanged(final Map<String, ServiceMetrics> serviceMetrics)
    {
        getBaseActivity().runOnUiThread(() -> refreshSpinners());
    }
}
