/*
 * Supplies the simulated device under all VPN tests. Before each test, setUpDevice builds the
 * OpenVPN executable with gcc (once per JVM), points the app's native library directory at it,
 * registers an empty CA store, brings up the network and resets the static status LiveData. pump()
 * plays the system: it drains the started-service queue into ServiceControllers kept in the
 * services map, one per class, and destroys the services that stopped themselves; await repeats
 * pump until a condition holds. connect() chains activation, CA install, launch, VPN consent and
 * the connected status into the usual starting point, and tearDownDevice destroys the services and
 * waits for the OpenVPN process to exit.
 */
package com.dalvador.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.VPNConnectionStatusFragmentStateEnum;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.device.PreferenceKey;
import app.permission.FeatureConsentStore;
import app.time.PreferenceUtil;
import app.vpn.VpnStatusReceiver;
import backend.BackendStandIn;
import device.AndroidCaStoreStandIn;
import device.TunnelStandIn;

/**
 * Base of the VPN tests. It plays the device's part: the OpenVPN stand-in built (gcc) into the
 * app's native library directory, an empty CA store (AndroidCaStoreStandIn), the tunnel
 * (TunnelStandIn), a connected network with its sticky broadcast, a secure screen lock; pump()
 * starts the services the app asks for and destroys those that stop themselves, as the system does.
 */
@Config(shadows = TunnelStandIn.class)
public abstract class VpnTest extends AppTest {
    protected static final String VPN_MEMBER = "vpn-only@example.com";
    /**
     * Cached by buildOpenvpnStandIn, so gcc runs only for the first test in the JVM; it is static
     * because every test instance shares it.
     */
    private static File openvpnStandInDir;

    /**
     * Holds one controller per service class, in the order the classes were first started. Keeping
     * the controller lets later intents reach the same running instance through startCommand
     * instead of creating a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Increases with every delivered intent during a test, so each onStartCommand gets a distinct
     * start id.
     */
    private int startId;
    protected Application context;

    @Before
    public void setUpDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The app looks for libovpnexec.so in nativeLibraryDir, so this makes it run the gcc-built
        // executable.
        context.getApplicationInfo().nativeLibraryDir = buildOpenvpnStandIn().getPath();
        AndroidCaStoreStandIn.register(new File(context.getCacheDir().getParentFile(), "cacerts-added"));
        setNetworkConnected(true, true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // connectionState is static. Without a fresh MutableLiveData, observers in this test would
        // see the last value from the previous test; the field is set through reflection with
        // setAccessible.
        Field state = VpnStatusReceiver.class.getDeclaredField("connectionState");
        state.setAccessible(true);
        state.set(null, new MutableLiveData<>());
    }

    @After
    public void tearDownDevice() throws Exception {
        // Destroying the services first lets them stop OpenVPN. The loop then waits up to 10
        // seconds for every child process whose command ends in libovpnexec.so to exit, and fails
        // otherwise, so the next test never starts while one still runs.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("libovpnexec.so"))) {
            if (System.currentTimeMillis() > deadline) {
                fail("OpenVPN did not exit");
            }
            Thread.sleep(50);
        }
        ShadowVpnService.reset();
        // certificateInstallerListeners is a static list. Clearing it keeps listeners registered
        // by this test's fragments out of the next test.
        Field listeners = VPNConnectionStatusFragment.class.getDeclaredField("certificateInstallerListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /**
     * synchronized, so concurrent callers in one JVM run gcc only once. A non-zero gcc exit fails
     * the test and leaves the cache unset, so the next caller tries the build again.
     */
    private static synchronized File buildOpenvpnStandIn() throws Exception {
        if (openvpnStandInDir == null) {
            File dir = new File("target/openvpn-standin").getAbsoluteFile();
            dir.mkdirs();
            Process gcc = new ProcessBuilder("gcc", "-O2", "-o", new File(dir, "libovpnexec.so").getPath(),
                    "stubs/openvpn/openvpn-standin.c").inheritIO().start();
            if (gcc.waitFor() != 0) {
                fail("gcc could not build the OpenVPN stand-in");
            }
            openvpnStandInDir = dir;
        }
        return openvpnStandInDir;
    }

    /** The network the system reports, with the broadcast it sends when it changes. */
    protected void setNetworkConnected(boolean connected, boolean sticky) {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Disconnected is modelled as no active network (null); connected is a connected Wi-Fi
        // NetworkInfo.
        connectivity.setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Setup sends the broadcast sticky, so receivers registered later still get the current
        // state when they register; tests that change the network later send it normally.
        if (sticky) {
            context.sendStickyBroadcast(change);
        } else {
            context.sendBroadcast(change);
        }
    }

    /** A device activated for the VPN-only member, which consented to the VPN and its disclosure. */
    protected void activatedForVpn(boolean disclosureAccepted) throws Exception {
        activateDevice(VPN_MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.VPN);
        PreferenceUtil.setBoolean(context, PreferenceKey.PROMINENT_DISCLOSURE_VPN, disclosureAccepted);
    }

    /** The user installed the proxy CA in Settings before. */
    protected static void proxyCertificateInstalled() throws Exception {
        AndroidCaStoreStandIn.installByUser(BackendStandIn.proxyCaCertificate());
    }

    /** The user answers the system's VPN consent request with OK. */
    protected void consentToVpnWhenAsked(MainActivity activity) {
        // Waits for the consent activity started for result. Setting the prepare result to null
        // before answering makes later VpnService.prepare calls report consent as given, which
        // TunnelStandIn.establish checks.
        await("the VPN consent request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    /** Starts the services the app asked for and destroys those that stopped themselves. */
    protected void pump() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Drains the queue of started services. Each intent names its component, and that class is
        // loaded to find or build the controller for it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(serviceClass);
                if (service == null) {
                    // create() runs once per class. Later intents only reach startCommand, as they
                    // would for a service that is still running on a device.
                    service = Robolectric.buildService(serviceClass, intent).create();
                    services.put(serviceClass, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The && calls destroy() only for services that stopped themselves and drops them from the
        // map, so the next intent for that class builds and creates a fresh instance.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    /** Plays the system (pump) until the condition holds. */
    protected void await(String what, BooleanSupplier condition) {
        // Fails after 20 seconds of real time. Each round pumps once and sleeps 20 ms, so
        // background threads such as the OpenVPN process and backend calls can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper's clock run on, as time passes on a device. */
    protected static void passTime(Duration duration) {
        // Only the main looper's clock moves: messages delayed by up to the duration run, but real
        // background threads are not sped up.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static boolean visible(Activity activity, int viewId) {
        // A view missing from the current layout counts as not visible instead of throwing.
        return activity.findViewById(viewId) != null && activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Taps the positive button of the dialog on screen. */
    protected static void confirmDialog() {
        ShadowLooper.idleMainLooper();
        // ShadowAlertDialog gives null when no dialog has been shown, so callers must already have
        // triggered the dialog before calling this.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the work posted by the click run before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    /** From the app's start to the VPN connected on the status screen. */
    protected MainActivity connect() throws Exception {
        activatedForVpn(true);
        proxyCertificateInstalled();
        MainActivity activity = launch();
        consentToVpnWhenAsked(activity);
        awaitStatus(activity, R.string.connected);
        // Waiting for STATE_VPN_ACTIVE as well as the text makes sure the fragment's state manager
        // has caught up, so the taps that follow act on the active screen.
        await("the status screen settled", () -> displayed(activity) instanceof VPNConnectionStatusFragment
                && ((VPNConnectionStatusFragment) displayed(activity)).getFragmentStateManager().getState().getValue()
                == VPNConnectionStatusFragmentStateEnum.STATE_VPN_ACTIVE);
        return activity;
    }

    protected void awaitStatus(MainActivity activity, int statusId) {
        String status = activity.getString(statusId);
        // The status view is missing while another screen is shown, so its absence keeps the wait
        // going instead of throwing.
        await("the status " + status, () -> activity.findViewById(R.id.connection_status) != null
                && text(activity, R.id.connection_status).equals(status));
    }

}
