/*
 * Each test starts from a known process state. The backend server runs for the whole class, and
 * the network is marked validated before each test. After each test, launched activities are torn
 * down, all WorkManager work is cancelled and the listed static fields are nulled by reflection.
 * Tests drive the app through launch or launchOnboarded, wait on background threads with waitFor,
 * and inspect what reached the backend through events and eventCodes.
 */
package com.dalvador.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.fragment.app.Fragment;
import androidx.work.impl.WorkManagerImpl;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.core.service.mobile.domain.DeviceActivateResponse;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import activation.DeviceActivationManager;
import app.device.PreferenceKey;
import app.permission.AppOpsPermissionChangeManager;
import app.time.PreferenceUtil;
import backend.BackendStandIn;
import backend.ReceivedRequest;

/**
 * Base of the tests that run the app: the backend stand-in on the port the environments settings
 * name, the app started as the manifest says (Robolectric makes the Application), helpers to launch
 * MainActivity, to activate the device against the stand-in and to wait for background work.
 * Robolectric keeps static state between tests, so the app's process-wide singletons are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String MEMBER = "member@example.com";
    protected static final String PASSWORD = "secret";

    /**
     * Records every activity started through launch, so resetProcess can take each one through
     * pause, stop and destroy.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    /** Started before the first test's app starts; the app's first calls then reach it. */
    @BeforeClass
    public static void startBackend() {
        // Static, so one server serves every test in the class; it stops only in stopBackend after
        // the last test.
        BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
    }

    /**
     * The device is online: the active network is validated, as WorkManager's network constraint
     * needs (Robolectric's default network is connected but not validated).
     */
    @Before
    public void validateNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Replaces the capabilities of whichever network is active, so the constraint check sees
        // both internet and validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @AfterClass
    public static void stopBackend() {
        BackendStandIn.stop();
    }

    @After
    public void resetProcess() throws Exception {
        for (ActivityController<MainActivity> controller : controllers) {
            // Each controller is walked back from resumed; activities not started through launch
            // are left alone.
            controller.pause().stop().destroy();
        }
        // Blocks until the cancellation has taken effect, so no worker from this test runs on into
        // the next one.
        WorkManagerImpl.getInstance(SavvyConnectApplication.getAppContext()).cancelAllWork().getResult().get();
        WorkManagerImpl.setDelegate(null);
        // Clearing the received requests after each test means events and eventCodes see only the
        // current test's traffic.
        BackendStandIn.clearReceived();
        for (String singleton : new String[]{"activation.DeviceActivationManager.instance",
                "app.permission.FeatureConsentStore.instance", "app.permission.PermissionGrantStore.instance",
                "app.callback.AccessibilityHelper.instance", "pulse.PulseMetrics.instance",
                "com.dalvador.client.ui.mainactivity.coreappfeature.CoreAppFeatureManager.mInstance",
                "com.dalvador.core.service.metrics.ServiceMetricsManager.instance",
                "com.dalvador.client.workmanager.WorkerSharedPrefs.instance", "app.reports.ReportProcessor.instance",
                "androidx.work.impl.WorkManagerImpl.sDefaultInstance", "app.inappupdate.InAppUpdateManager.instance"}) {
            // Each entry is a class name and a static field name joined at the last dot. For
            // example, pulse.PulseMetrics.instance splits into class pulse.PulseMetrics and field
            // instance. A missing class or field throws and fails the teardown.
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Field appOpsManagers = AppOpsPermissionChangeManager.class.getDeclaredField("instances");
        appOpsManagers.setAccessible(true);
        ((java.util.Map<?, ?>) appOpsManagers.get(null)).clear();
    }

    protected MainActivity launch() {
        // setup drives create, start, postCreate, resume and visible, so the activity is fully in
        // front before the looper is idled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        // Runs the messages posted during startup, including any feature start that
        // startFeatureAsync deferred to the main looper.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Activated, consented to the core features, each permission screen answered No until the screen shows. */
    protected MainActivity launchOnboarded(String member, Class<? extends Fragment> screen) throws Exception {
        activateDevice(member);
        MainActivity activity = launch();
        activity.findViewById(R.id.sure_button_id).performClick();
        // Presses No at most five times and returns the activity even if the screen never appears,
        // so callers should check displayed themselves. A target screen third in line, for
        // example, is reached after two presses.
        for (int answered = 0; answered < 5 && !screen.isInstance(displayed(activity)); answered++) {
            activity.findViewById(R.id.no_thanks_button_id).performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    protected static Fragment displayed(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Answers the runtime permission request the screen made, as the system dialog does. */
    protected static void answerPermissionRequest(MainActivity activity, boolean grant) {
        // The activity must already have requested permissions; otherwise there is no last request
        // to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // On grant, the application's permission state changes too, so later permission checks
            // agree with the result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer; this helper cannot grant some and deny
        // others.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Allows fifteen seconds of wall-clock time. The condition is checked before the first
        // idle, so a condition that already holds returns without running the looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep lets pool and worker threads make progress between looper
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the worker now, through its scheduler, as WorkManager would after its interval. */
    protected static void runNow(Class<? extends LuthWorker> worker) {
        // Built the same way as ConfigService's worker manager, with R.string.app as the name
        // resource and a delay of 0.
        new LuthWorkManager(worker, true, SavvyConnectApplication.getAppContext(), R.string.app)
                .rescheduleWorker(SavvyConnectApplication.getAppContext(), 0);
    }

    /** Activates the device for the member through the app's own client, and fetches its features. */
    protected static void activateDevice(String member) throws Exception {
        // Uses the real client with mocking off, so the activation request reaches the backend
        // server started for the class.
        DeviceActivateResponse response = new service.MobileServiceClient().activateDevice(member, PASSWORD, false);
        DeviceActivationManager.getInstance().saveDeviceActivateResponse(response);
        SavvyConnectApplication.getFeaturePermissionsManager().getConfig(true);
    }

    /** The events this app start sent (its interaction id), in the order the stand-in got them. */
    protected static List<JsonObject> events() {
        // If no interaction id is stored, this is null and no event matches.
        String interactionId = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_USER_INTERACTION_ID, null);
        List<JsonObject> events = new ArrayList<>();
        for (ReceivedRequest request : BackendStandIn.received("events/log")) {
            // Every logged request must carry userInteractionId; otherwise getAsString is called
            // on a missing member and fails.
            if (request.getJson().get("userInteractionId").getAsString().equals(interactionId)) {
                events.add(request.getJson());
            }
        }
        return events;
    }

    protected static List<Integer> eventCodes() {
        List<Integer> codes = new ArrayList<>();
        for (JsonObject event : events()) {
            // Codes keep arrival order and duplicates; for example, three events with codes 1, 4
            // and 4 give [1, 4, 4].
            codes.add(event.get("eventCode").getAsInt());
        }
        return codes;
    }
}
