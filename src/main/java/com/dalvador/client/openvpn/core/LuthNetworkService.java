package com.dalvador.client.openvpn.core;

import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.interaction.InteractionEvent;
import app.notification.ChannelId;
import app.notification.InterventionNotificationId;
import app.vpn.VpnConnectionState;
import app.vpn.VpnStatusReceiver;
import app.vpn.VpnConfigService;
import app.vpn.ConnectionTimeTracker;
import app.vpn.VpnProfile;
import app.vpn.VpnProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VPN service. It runs the OpenVPN executable for the profile it is started with, drives it
 * through a ManagementConsole, opens the tunnel when OpenVPN asks, and publishes the connection
 * state. The RECONNECT action replaces a running OpenVPN; otherwise a running one is kept. Its
 * DeviceStateReceiver pauses the VPN while there is no network or the user paused it.
 */
public class LuthNetworkService extends VpnService {
    private static final Logger LOG = LoggerFactory.getLogger(LuthNetworkService.class);

    public static final String EXTRA_PROFILE = "com.dalvador.client.openvpn.PROFILE";
    private static final String ACTION_RECONNECT = "com.dalvador.openvpn.RECONNECT_VPN";
    private static final int FOREGROUND_NOTIFICATION_ID = 31;
    private static final int STOP_TIMEOUT_SECS = 5;

    private static volatile LuthNetworkService runningService;
    private static volatile boolean serviceRevoked;
    private static volatile ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
    private static volatile String lastReason = "NOPROCESS";
    private static volatile String lastDetails = "";

    /** Starts and stops OpenVPN one request at a time, off the main thread. */
    private final ExecutorService starter = Executors.newSingleThreadExecutor();
    private VpnProfile profile;
    private Process process;
    private ManagementConsole managementConsole;
    private DeviceStateReceiver deviceStateReceiver;
    private ParcelFileDescriptor tun;
    private CidrAddress localAddress;
    private final List<CidrAddress> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    public static ConnectionLevel getLastLevel() {
        return lastLevel;
    }

    public static String getLastReason() {
        return lastReason;
    }

    public static String getLastDetails() {
        return lastDetails;
    }

    public static boolean isServiceRunning() {
        return runningService != null;
    }

    public static boolean isNativeProcessRunning() {
        LuthNetworkService service = runningService;
        Process p = service == null ? null : service.process;
        return p != null && p.isAlive();
    }

    /** True after the system revoked the VPN (the user or another VPN app), until a new start. */
    public static boolean isServiceRevoked() {
        return serviceRevoked;
    }

    public static VpnInterventionNotification showInterventionNotification() {
        VpnInterventionNotification notification = new VpnInterventionNotification(InterventionNotificationId.VPN_USER_INTERVENTION_NOTIFICATION);
        notification.sendNotification(SavvyConnectApplication.getAppContext());
        return notification;
    }

    public static void stopVpnService() {
        LuthNetworkService service = runningService;
        if (service != null) {
            service.starter.execute(service::endVpnService);
        }
    }

    /** Milliseconds left of the user's pause; 0 when not paused or not running. */
    public static long getPauseTimeRemaining() {
        LuthNetworkService service = runningService;
        DeviceStateReceiver receiver = service == null ? null : service.deviceStateReceiver;
        return receiver == null ? 0 : receiver.getRemainingPauseMillis();
    }

    public static void startPause() {
        requestUserPause(true);
    }

    public static void resumeFromPause() {
        requestUserPause(false);
    }

    private static void requestUserPause(boolean pause) {
        LuthNetworkService service = runningService;
        DeviceStateReceiver receiver = service == null ? null : service.deviceStateReceiver;
        if (receiver == null) {
            LOG.info(String.format("requestUserPause(%s) sees no VPN running", pause));
        } else {
            receiver.requestUserPause(pause);
        }
    }

    /** Records the connection state and hands it to its observers. */
    static void updateState(ConnectionLevel level, String reason, String details) {
        LOG.info(String.format("updateState '%s'/'%s'/'%s'", level, reason, details));
        lastLevel = level;
        lastReason = reason;
        lastDetails = details;
        ConnectionTimeTracker.onConnectionLevel(level);
        VpnStatusReceiver.setConnectionState(new VpnConnectionState(level, reason, details));
    }

    @Override
    public void onCreate() {
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_CREATE_START, "VPN");
        super.onCreate();
        runningService = this;
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_CREATE_FINISH, "VPN");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_START_COMMAND_VPN_START, "");
        if (intent != null && intent.getBooleanExtra("startInForeground", false)) {
            startInForeground();
        }
        boolean reconnect = intent != null && ACTION_RECONNECT.equals(intent.getAction());
        if (isNativeProcessRunning() && !reconnect) {
            LOG.info("onStartCommand sees OpenVPN running, keeping it");
        } else {
            VpnProfile requested = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
            VpnProfile next = requested != null ? requested : VpnProfileManager.getInstance().prepareVpnProfile();
            starter.execute(() -> restartOpenVpn(next));
        }
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_START_COMMAND_VPN_FINISH, "");
        return START_STICKY;
    }

    private void startInForeground() {
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_START_FOREGROUND_START, "VPN");
        Notification notification = new NotificationCompat.Builder(this, ChannelId.URGENT_MEMBERSHIP_STATUS_NOTIFICATION_CHANNEL.getValue())
                .setSmallIcon(R.drawable.icon_notification_inactive)
                .setContentTitle(getString(R.string.app))
                .setContentText(getString(R.string.vpn_service_notification_text))
                .setOngoing(true)
                .build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_START_FOREGROUND_FINISH, "VPN");
    }

    /** The user or another VPN app took the VPN away. */
    @Override
    public void onRevoke() {
        LOG.info("onRevoke");
        serviceRevoked = true;
        updateState(ConnectionLevel.LEVEL_NOTCONNECTED, StatusLog.VPN_PERMISSION_REVOKED, "");
        starter.execute(this::endVpnService);
    }

    @Override
    public void onDestroy() {
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_DESTROY_START, "VPN");
        starter.execute(this::stopOpenVpn);
        starter.shutdown();
        unregisterDeviceStateReceiver();
        runningService = null;
        super.onDestroy();
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_DESTROY_FINISH, "VPN");
    }

    private void restartOpenVpn(VpnProfile nextProfile) {
        stopOpenVpn();
        profile = nextProfile;
        updateState(ConnectionLevel.LEVEL_START, "", "");
        try {
            ManagementConsole console = new ManagementConsole(this);
            registerDeviceStateReceiver(console);
            List<String> argv = new ArrayList<>(Arrays.asList(VpnStarter.buildOpenvpnArgv(profile)));
            argv.addAll(Arrays.asList(console.getOpenvpnArgs()));
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_STARTING_NATIVE_CLIENT, profile.getName());
            Process p = new ProcessBuilder(argv).directory(getCacheDir()).redirectErrorStream(true).start();
            synchronized (this) {
                process = p;
                managementConsole = console;
            }
            serviceRevoked = false;
            new Thread(console, "OpenVPN management").start();
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_MANAGEMENT_THREAD_STARTED, "");
            new Thread(() -> watchProcess(p, console), "OpenVPN process").start();
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_THREAD_STARTED, "");
        } catch (IOException | RuntimeException e) {
            StatusLog.logException(e);
            updateState(ConnectionLevel.LEVEL_DEVICE_ERROR, "NOPROCESS", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Logs what OpenVPN prints until it exits. When it was not replaced or stopped on purpose, the
     * VPN has ended and the service stops.
     */
    private void watchProcess(Process p, ManagementConsole console) {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                StatusLog.logInfo("OpenVPN: " + line);
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            LOG.warn(String.format("watchProcess '%s'", e));
        }
        console.close();
        boolean current;
        synchronized (this) {
            current = process == p;
        }
        LOG.info(String.format("watchProcess OpenVPN exited with %s%s", p.isAlive() ? "?" : p.exitValue(), current ? "" : " (replaced)"));
        if (current && !starter.isShutdown()) {
            starter.execute(this::endVpnService);
        }
    }

    /** Asks OpenVPN to exit and waits for it; one that does not is killed. */
    private void stopOpenVpn() {
        Process p;
        ManagementConsole console;
        synchronized (this) {
            p = process;
            console = managementConsole;
            process = null;
            managementConsole = null;
        }
        if (p != null) {
            try {
                if (!console.stop() || !p.waitFor(STOP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    p.destroy();
                    p.waitFor(STOP_TIMEOUT_SECS, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                p.destroy();
            }
        }
        closeTun();
    }

    private void endVpnService() {
        stopOpenVpn();
        unregisterDeviceStateReceiver();
        if (lastLevel != ConnectionLevel.LEVEL_NOTCONNECTED) {
            updateState(ConnectionLevel.LEVEL_NOTCONNECTED, "NOPROCESS", "");
        }
        stopForeground(true);
        stopSelf();
    }

    private synchronized void registerDeviceStateReceiver(ManagementConsole console) {
        unregisterDeviceStateReceiver();
        deviceStateReceiver = new DeviceStateReceiver(console);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(deviceStateReceiver, filter);
        StatusLog.addByteCountListener(deviceStateReceiver);
    }

    private synchronized void unregisterDeviceStateReceiver() {
        if (deviceStateReceiver != null) {
            StatusLog.removeByteCountListener(deviceStateReceiver);
            unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }

    // The tunnel, as OpenVPN asks for it through the management interface

    void setLocalAddress(String address, int prefixLength) {
        localAddress = new CidrAddress(address, prefixLength);
    }

    void addRoute(CidrAddress route) {
        route.normalizeToNetwork();
        routes.add(route);
    }

    void addDnsServer(String address) {
        dnsServers.add(address);
    }

    /**
     * Opens the tunnel with the address, routes and DNS servers OpenVPN gave, for the apps the VPN
     * configuration lets in. False when the system gives no tunnel.
     */
    boolean openTun() {
        Builder builder = new Builder();
        builder.setSession(profile.getName());
        if (localAddress != null) {
            builder.addAddress(localAddress.address, localAddress.prefixLength);
        }
        for (CidrAddress route : routes) {
            builder.addRoute(route.address, route.prefixLength);
        }
        for (String dnsServer : dnsServers) {
            builder.addDnsServer(dnsServer);
        }
        setAppLists(builder);
        routes.clear();
        dnsServers.clear();
        closeTun();
        tun = builder.establish();
        if (tun == null) {
            StatusLog.logError("openTun got no tunnel from the system");
            return false;
        }
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_TUNNEL_ESTABLISHED, "");
        return true;
    }

    /** The allowed apps when the configuration names any, else all apps but the disallowed ones. */
    private void setAppLists(Builder builder) {
        VpnConfigService configService = SavvyConnectApplication.getVpnConnectionConfigManager();
        List<String> allowed = configService.getAllowedAppList();
        List<String> disallowed = configService.getDisallowedAppList();
        boolean useAllowed = allowed != null && !allowed.isEmpty();
        for (String packageName : useAllowed ? allowed : disallowed == null ? new ArrayList<String>() : disallowed) {
            try {
                if (useAllowed) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.info(String.format("setAppLists skips '%s', which is not installed", packageName));
            }
        }
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(useAllowed
                ? InteractionEvent.OPENVPN_ALLOWED_APP_LIST_CONFIGURED : InteractionEvent.OPENVPN_DISALLOWED_APP_LIST_CONFIGURED, "");
    }

    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                LOG.warn(String.format("closeTun '%s'", e.getMessage()));
            }
            tun = null;
        }
    }
}
