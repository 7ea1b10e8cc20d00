/*
 * Decides whether the VPN service should be running, then starts it, stops it or asks the user to
 * step in. App start, reboot, screen unlock and power-save recovery all go through the
 * synchronized startOrStopVpnIfNeeded. That method checks permission and consent, device
 * activation and VPN preparation, then reads the service, native-process, proxy-certificate and
 * revocation state to choose one outcome. Starts pass through startOpenVpn,
 * startOpenVpnWithProfile and startIt, and on Android S+ a refused foreground start posts an
 * intervention notification. The shared pendingNotification field holds that notification until a
 * later successful start cancels it. Separately, buildOpenvpnArgv finds or extracts the native
 * OpenVPN executable and puts its path before the profile's arguments.
 */
package com.dalvador.client.openvpn.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import activation.DeviceActivationManager;
import app.interaction.InteractionEvent;
import app.permission.FeatureConsentStore;
import app.trust.ProxyCertTrustManager;
import app.vpn.VpnProfile;
import app.vpn.VpnProfileManager;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissions;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnStarter {
    private static final Logger LOG = LoggerFactory.getLogger(VpnStarter.class);

    /**
     * Holds the last intervention notification shown, so a later successful foreground start on S+
     * can cancel it. It is cleared to null once cancelled, and each new notification overwrites
     * it.
     */
    static private VpnInterventionNotification pendingNotification = null;

    /**
     * Element 0 of the result is the executable path from writeMiniVpn, followed by the profile's
     * arguments built against the app cache directory. A null from buildArgv leaves only the
     * executable. The RuntimeException from writeMiniVpn, thrown when no executable is found,
     * propagates out of here.
     */
    static String[] buildOpenvpnArgv(VpnProfile profile) {
        LOG.info(String.format("buildOpenvpnArgv BEGIN for profile '%s'", profile.getName()));

        Vector<String> args = new Vector<>();

        args.add(writeMiniVpn());

        Vector<String> v = profile.buildArgv(SavvyConnectApplication.getAppContext().getCacheDir());
        if (v != null) {
            args.addAll(v);
        }

        String[] argv = args.toArray(new String[args.size()]);

        LOG.info(String.format("buildOpenvpnArgv END, returning '%s'", Arrays.toString(argv)));
        return argv;
    }

    /**
     * The fixed base name is used for both the asset and its cached copy. For example, for abi x86
     * the asset is pie_openvpn.x86 and the cache file is c_pie_openvpn.x86.
     */
    private static String getMiniVpnExecutableName() {
        LOG.info("getMiniVPNExecutableName START");

        String ret;
        ret = "pie_openvpn";

        LOG.info(String.format("getMiniVPNExecutableName END, returning '%s'", ret));
        return ret;
    }

    /**
     * Build.SUPPORTED_ABIS exists only from Lollipop, so writeMiniVpn calls this only after its
     * SDK check. The array lists the preferred ABI first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbisLollipop() {
        LOG.info("getSupportedABIsLollipop BEGIN");
        String[] abis = Build.SUPPORTED_ABIS;
        LOG.info(String.format("getSupportedABIsLollipop END returning '%s'", Arrays.toString(abis)));
        return abis;
    }

    /**
     * Reads this process's importance through getMyMemoryState. Only FOREGROUND or VISIBLE count,
     * so any other importance, such as a process holding only a running service, returns false.
     */
    public static boolean isAppForegrounded() {
        LOG.info("isAppForegrounded START");
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        boolean foregrounded = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;

        LOG.info(String.format("isAppForegrounded DONE, returning '%s'", foregrounded));
        return foregrounded;
    }

    // Returns true if transparent proxy is usable
    private static boolean isTransparentProxyUsable() {
        LOG.info("isTransparentProxyUsable START");
        // The answer comes from reloading the proxy certificate, with true passed through as is.
        // startOrStopVpnIfNeeded also uses the result to decide whether to revoke INSTALL_CERT
        // consent.
        boolean usable = ProxyCertTrustManager.reloadProxyCert(true);

        LOG.info(String.format("isTransparentProxyUsable DONE, returning '%s'", usable));
        return usable;
    }

    // Start the VPN automatically when the application has been started
    public static void onAppStarted() {
        LOG.info("onAppStarted BEGIN");
        startOrStopVpnIfNeeded(false);
        LOG.info("onAppStarted END");
    }

    // Restart the VPN if it has been revoked, or if it is stale as a result of
    // doze or app standby, etc.
    public static void onPowerSaveRecovery() {
        LOG.info("onPowerSaveModeRecovery BEGIN");

        startOrStopVpnIfNeeded(false);

        LOG.info("onPowerSaveModeRecovery END");
    }

    /**
     * Reboot and screen unlock run the same non-forced check as app start. They start the VPN only
     * when the service or native process is down, and never restart a healthy one.
     */
    public static void onReboot() {
        LOG.info("onReboot BEGIN");
        startOrStopVpnIfNeeded(false);
        LOG.info("onReboot END");
    }

    public static void onScreenUnlock() {
        LOG.info("onScreenUnlock START");
        startOrStopVpnIfNeeded(false);
        LOG.info("onScreenUnlock END");
    }

    // Force a VPN reconnect
    public static void onPowerSaveRecoveryForced() {
        LOG.info("onPowerSaveModeRecovery BEGIN");
        // Passing true lets a healthy VPN be restarted with the RECONNECT action. It also bypasses
        // the rule that skips starting while the status fragment is on screen.
        startOrStopVpnIfNeeded(true);
        LOG.info("onPowerSaveModeRecovery END");
    }

    /**
     * A null intent does nothing. Before O the service is started as a plain background service
     * with the extra startInForeground set to false, and both launch events are logged without
     * checking the result.
     */
    private static void startIt(Intent startLauncherIntent) {
        LOG.info("startIt START");
        Context context = SavvyConnectApplication.getAppContext();

        if (startLauncherIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and up require the service to be started as a foreground service
                LOG.info(String.format("startIt requesting '%s' be started as a foreground service", startLauncherIntent.getComponent()));
                startItInForeground(startLauncherIntent);
            } else {
                // Invoking start instead of starting as foreground service
                LOG.info(String.format("startIt starting '%s' as a background service", startLauncherIntent.getComponent()));
                startLauncherIntent.putExtra("startInForeground", false);

                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_INTENT_LAUNCH_BG, "VPN");
                context.startService(startLauncherIntent);

                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LUTH_NETWORK_SERVICE_LAUNCHED, "BG");
            }
        }
        LOG.info("startIt DONE");
    }

    private static void startItInForeground(Intent startLauncherIntent) {
        LOG.info(String.format("startItInForeground START for '%s'", startLauncherIntent == null ? "NULL INTENT" : startLauncherIntent.getComponent()));
        Context context = SavvyConnectApplication.getAppContext();
        boolean serviceLaunched = false;

        startLauncherIntent.putExtra("startInForeground", true);

        // startForegroundService exists only from O. Below O nothing is launched here,
        // serviceLaunched stays false and no launch event is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                LOG.info("startItInForeground requesting start for pre-S device");
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_INTENT_LAUNCH_FG, "VPN");
                context.startForegroundService(startLauncherIntent);
                serviceLaunched = true;
            } else {
                LOG.info("startItInForeground requesting start for S+ device");
                // From S, starting a foreground service while the app is in the background throws
                // ForegroundServiceStartNotAllowedException. Catching it lets the code ask the
                // user instead of failing.
                try {
                    SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_INTENT_LAUNCH_FG, "VPN");
                    context.startForegroundService(startLauncherIntent);
                    // A successful start makes an earlier intervention notification unnecessary.
                    // It is cancelled and the field cleared, so it is not cancelled twice.
                    if (pendingNotification != null) {
                        LOG.info("startItInForeground requesting notification be removed");
                        pendingNotification.cancelNotification(context);
                        pendingNotification = null;
                    }
                    serviceLaunched = true;
                } catch (ForegroundServiceStartNotAllowedException ex) {
                    // Starting from the background is not allowed, ask the user to bring up the app instead
                    LOG.info("startItInForeground unable to start foreground service, showing notification instead");
                    // This overwrites pendingNotification, so the next successful start on S+
                    // cancels this notification.
                    pendingNotification = LuthNetworkService.showInterventionNotification();
                }
            }
        }
        // The FG launch event is logged only when startForegroundService returned without
        // throwing.
        if (serviceLaunched) {
            LOG.info("startItInForeground sees service was launched, sending user interaction event");
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.LUTH_NETWORK_SERVICE_LAUNCHED, "FG");
        }
        LOG.info(String.format("startItInForeground DONE for '%s'", startLauncherIntent.getComponent()));
    }

    private static void startOpenVpnWithProfile(VpnProfile profile, boolean forceReconnect) {
        LOG.info(String.format("startOpenVpn for profile %s reconnect START", forceReconnect ? "WITH" : "WITHOUT"));
        // The profile supplies the intent that targets the service. With forceReconnect, setAction
        // overwrites whatever action that intent carried.
        Intent startLauncherIntent = profile.getStartServiceIntent(); // Get the intent to start LuthNetworkService
        if (forceReconnect) {
            // Force a new connection
            startLauncherIntent.setAction("com.dalvador.openvpn.RECONNECT_VPN");
        }
        startIt(startLauncherIntent);
        LOG.info(String.format("startOpenVpn for profile %s reconnect DONE", forceReconnect ? "WITH" : "WITHOUT"));
    }

    // Start the launch process
    public static void startOpenVpn(boolean forceReconnect) {
        LOG.info(String.format("startOpenVpn %s reconnect START", forceReconnect ? "WITH" : "WITHOUT"));

        LOG.info("startOpenVpn preparing VPN profile");
        // The returned profile must be non-null, because its name is logged straight away.
        VpnProfile profile = VpnProfileManager.getInstance().prepareVpnProfile();
        LOG.info(String.format("startOpenVpn prepared VPN profile '%s'", profile.getName()));

        startOpenVpnWithProfile(profile, forceReconnect);

        LOG.info(String.format("startOpenVpn %s reconnect DONE", forceReconnect ? "WITH" : "WITHOUT"));
    }

    // Start the VPN if it is not already running
    public static void startOpenVpnIfNotRunning() {
        LOG.info("startOpenVpnIfNotRunning START");
        // Only the service flag is checked, so a running service with a dead native process is
        // left alone here. startOrStopVpnIfNeeded handles that case.
        if (LuthNetworkService.isServiceRunning()) {
            LOG.info("startOpenVpnIfNotRunning sees LuthNetworkService is currently running, will not restart");
        } else {
            startOpenVpn(false);
        }
        LOG.info("startOpenVpnIfNotRunning DONE");
    }

    /**
     * Synchronized on the class, so hooks arriving together evaluate and act one at a time. If any
     * of the three gates fails (VPN consent, activation, preparation), nothing is started, stopped
     * or shown. Otherwise the branches are tried in order and the first match wins: notify if
     * revoked, start, stop, forced start, or notify when the proxy is unusable, the service is
     * down and the app is in the background.
     */
    private static synchronized void startOrStopVpnIfNeeded(boolean forceReconnect) {
        LOG.info("startOrStopVPNIfNeeded START");

        // These final locals are assigned and read only inside the last else branch, which
        // satisfies Java's definite-assignment rules.
        final boolean vpnServiceIsRunning, vpnServiceIsRevoked, nativeProcessIsRunning, transparentProxyIsUsable;

        boolean startNeeded = false;
        boolean stopNeeded = false;

        if (!vpnIsPermittedAndConsented()) {
            LOG.info("startOrStopVPNIfNeeded sees VPN app feature permission NOT granted or NOT permitted, will not attempt to launch VPN");
        } else if (!DeviceActivationManager.deviceHasBeenActivated()) {
            LOG.info("startOrStopVPNIfNeeded sees device is not registered yet, will not attempt to launch VPN");
        } else if (VpnService.prepare(SavvyConnectApplication.getAppContext()) != null && !LuthNetworkService.isServiceRevoked()) {
            // VpnService#prepare() returns an intent as long as the user has not consented to this app
            // acting as VPN; a service that was revoked is handled below.
            LOG.info("startOrStopVPNIfNeeded sees VPN has not yet been prepared, will not attempt to launch VPN");
        } else {

            LOG.info(String.format("startOrStopVPNIfNeeded sees VPN has already been prepared%s", LuthNetworkService.isServiceRevoked() ? " and revoked" : ""));

            // All four flags are read once, so the branches below work on one consistent snapshot.
            // Revocation is read again even though the gate already consulted it.
            vpnServiceIsRunning = LuthNetworkService.isServiceRunning();
            nativeProcessIsRunning = LuthNetworkService.isNativeProcessRunning();
            transparentProxyIsUsable = isTransparentProxyUsable();
            vpnServiceIsRevoked = LuthNetworkService.isServiceRevoked();
            LOG.info(String.format(
                    "startOrStopVPNIfNeeded sees service %s running, " +
                            "native process %s running, " +
                            "transparent proxy %s usable, " +
                            "service %s revoked",
                    vpnServiceIsRunning ? "IS" : "IS NOT",
                    nativeProcessIsRunning ? "IS" : "IS NOT",
                    transparentProxyIsUsable ? "IS" : "IS NOT",
                    vpnServiceIsRevoked ? "WAS" : "WAS NOT"));

            boolean userNotificationNeeded = false;

            // If transparent proxy is NOT usable, revoke the certificate install consent.
            if (!transparentProxyIsUsable) {
                FeatureConsentStore.getInstance().revokeFeature(FeaturePermissionEnum.INSTALL_CERT);
            }

            // Example: the service is running, the native process is dead, the proxy is usable and
            // nothing is revoked. This branch fails, the next one matches on the dead native
            // process, startNeeded is set, and the forced branch is never reached.
            if (vpnServiceIsRevoked) {
                LOG.info("startOrStopVPNIfNeeded sees the service was revoked externally, immediately showing notification");
                userNotificationNeeded = true;
            } else if (transparentProxyIsUsable && (!vpnServiceIsRunning || !nativeProcessIsRunning)) {
                LOG.info("startOrStopVPNIfNeeded sees transparent proxy is usable but either service or native process is inactive, need to START");
                startNeeded = true;
            } else if (vpnServiceIsRunning && !transparentProxyIsUsable) {
                LOG.info("startOrStopVPNIfNeeded sees service is running but transparent proxy is unusable, need to STOP");
                stopNeeded = true;
            } else if (forceReconnect && transparentProxyIsUsable) {
                LOG.info("startOrStopVPNIfNeeded sees transparent proxy is usable and we need to force a reconnect, need to START");
                startNeeded = true;
            } else if (!transparentProxyIsUsable && !vpnServiceIsRunning) {
                if (!isAppForegrounded()) {
                    LOG.info("startOrStopVPNIfNeeded sees service is not running and transparent proxy is not usable, immediately showing notification");
                    userNotificationNeeded = true;
                }
            }

            // The stop case does not pass through here; it posts its own notification after
            // stopping, further down.
            if (userNotificationNeeded) {
                pendingNotification = LuthNetworkService.showInterventionNotification();
            }
        }

        if (startNeeded) {
            LOG.info("startOrStopVPNIfNeeded sees need to START VPN");
            // Example: with the app in the foreground, the status fragment shown and
            // forceReconnect false, no start is requested. If any one of those differs, the start
            // goes ahead.
            if (!isAppForegrounded() || !MainActivity.isFragmentDisplayed(VPNConnectionStatusFragment.class) || forceReconnect) {
                LOG.info("startOrStopVPNIfNeeded sees need to START and VPNConnectionStatusFragment is not in FG, requesting start now");
                startOpenVpn(forceReconnect);
            }
        } else if (stopNeeded) {
            LOG.info("startOrStopVPNIfNeeded requesting VPN be stopped");
            // stopOpenVpn also deletes the cached connection configuration. The notification that
            // follows replaces any pending one.
            stopOpenVpn();

            LOG.info("startOrStopVPNIfNeeded requesting notification be shown");
            pendingNotification = LuthNetworkService.showInterventionNotification();
        }
        LOG.info("startOrStopVPNIfNeeded END");
    }

    private static void stopOpenVpn() {
        LOG.info("stopOpenVpn START");

        LuthNetworkService.stopVpnService();

        SavvyConnectApplication.getVpnConnectionConfigManager().deleteCache();

        LOG.info("stopOpenVpn DONE");
    }

    /**
     * A null FeaturePermissions counts as not permitted, so the VPN never starts while no
     * permissions object exists.
     */
    private static boolean vpnIsPermittedAndConsented() {
        FeaturePermissions fp = SavvyConnectApplication.getFeaturePermissionsManager().getFeaturePermissions();
        if (fp == null) {
            LOG.info(" vpnIsPermittedAndConsented sees FeaturePermissions is NULL");
        } else {
            if (fp.isGrantedAndConsented(FeaturePermissionEnum.VPN)) {
                LOG.info(" vpnIsPermittedAndConsented sees user has permission and has consented to VPN");
                return true;
            } else {
                LOG.info(" vpnIsPermittedAndConsented sees VPN app feature permission is NOT granted or NOT consented");
            }
        }

        return false;
    }

    // Check if we need to extract the exec and/or ovpn dir
    private static String writeMiniVpn() {
        LOG.info("writeMiniVPN BEGIN");

        String[] abis;
        String api = NativeUtils.getApiName();
        LOG.info(String.format("writeMiniVPN got native api: '%s'", api));

        // From P the executable is libovpnexec.so in the app's native library directory and
        // nothing is extracted. The ABI and asset steps below apply only before P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The executable is shipped as a native library
            return new File(SavvyConnectApplication.getAppContext().getApplicationInfo().nativeLibraryDir, "libovpnexec.so").getPath();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = getSupportedAbisLollipop();
            } else {
                // Before Lollipop only the two legacy ABI fields exist, with the primary one
                // first.
                abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
        }

        // If the native library's ABI differs from the device's preferred one, a warning is logged
        // and only that ABI is tried. Example: device [arm64-v8a, armeabi-v7a] with api
        // armeabi-v7a tries only armeabi-v7a.
        if (!api.equals(abis[0])) {
            String error = SavvyConnectApplication.getAppContext().getString(R.string.abi_mismatch, Arrays.toString(abis), api);
            LOG.warn(error);
            StatusLog.logWarning(error);
            abis = new String[]{api};
            LOG.info(String.format("writeMiniVPN now using native api: '%s'", api));
        }

        for (String abi : abis) {
            LOG.info(String.format("writeMiniVPN processing abi '%s'", abi));
            File executablePath = new File(SavvyConnectApplication.getAppContext().getCacheDir(), "c_" + getMiniVpnExecutableName() + "." + abi);
            LOG.info(String.format("writeMiniVPN abi '%s' executable absolute path is '%s'", abi, executablePath.getAbsolutePath()));

            // An existing executable copy is reused as is. Extraction happens only when the file
            // is missing or lacks execute permission.
            if (executablePath.exists() && executablePath.canExecute()) {
                LOG.info(String.format("writeMiniVPN returning '%s' executable path '%s'", abi, executablePath.getPath()));
                return executablePath.getPath();
            }

            // Write OpenVPN binary
            if (extractMiniVpn(abi, executablePath)) {
                LOG.info(String.format("writeMiniVPN returning '%s' executable path '%s'", abi, executablePath.getPath()));
                return executablePath.getPath();
            }
        }
        // Reached when every candidate ABI has no asset or fails to extract.
        throw new RuntimeException("Cannot find any executable for this device's ABIs " + Arrays.toString(abis));
    }

    // Extract the pie_openvpn executable for the given abi from the assets. This fails if it is NOT
    // available for that abi or cannot be made executable.
    private static boolean extractMiniVpn(String abi, File miniVpn) {
        InputStream inputStream;
        try {
            // A missing asset for this ABI returns false, so writeMiniVpn moves on to the next
            // ABI.
            inputStream = SavvyConnectApplication.getAppContext().getAssets().open(getMiniVpnExecutableName() + "." + abi);
        } catch (IOException errabi) {
            StatusLog.logInfo("Failed getting assets for architecture " + abi);
            return false;
        }

        // Moving the opened stream into try-with-resources closes both streams on every path,
        // including the early return when setExecutable fails.
        try (InputStream assetStream = inputStream;
             OutputStream outputStream = new FileOutputStream(miniVpn)) {

            byte buf[] = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            int len = assetStream.read(buf);
            while (len > 0) {
                outputStream.write(buf, 0, len);
                len = assetStream.read(buf);
            }

            // A copy that cannot be made executable stays in the cache. On the next call
            // canExecute is false, so the asset is extracted again.
            if (!miniVpn.setExecutable(true)) {
                StatusLog.logError("Failed to make OpenVPN executable");
                return false;
            }
        } catch (IOException e) {
            // A copy error is logged and returns false, so the caller tries the next ABI. A partly
            // written file may remain and is overwritten on the next attempt.
            StatusLog.logException(e);
            return false;
        }
        return true;
    }
}
