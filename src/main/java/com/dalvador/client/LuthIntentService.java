package com.dalvador.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.dalvador.client.openvpn.core.VpnStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the device events to the parts of the app that act on them: boot comes through the
 * manifest receiver; screen unlock and the end of power saving are no longer delivered to manifest
 * receivers, so this service registers for them while it runs; connectivity changes come from the
 * VPN service's DeviceStateReceiver (onConnectivityChange).
 */
public class LuthIntentService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(LuthIntentService.class);

    private static volatile boolean running;
    private final DeviceEventReceiver deviceEventReceiver = new DeviceEventReceiver();

    /** In the manifest for boot; registered by the service for the other events. */
    public static class DeviceEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDeviceEvent(context, intent.getAction());
        }
    }

    /**
     * Starts the service unless it runs. From the background the system may refuse (API 26+); the
     * next app start or boot starts it then.
     */
    public static void ensureRunning() {
        if (running) {
            return;
        }
        Context context = SavvyConnectApplication.getAppContext();
        try {
            context.startService(new Intent(context, LuthIntentService.class));
        } catch (IllegalStateException e) {
            LOG.warn(String.format("ensureRunning refused by the system: '%s'", e.getMessage()));
        }
    }

    /** The VPN status screen moved on; the service may have been stopped while in the background. */
    public static void onStateTransitionHandled() {
        ensureRunning();
    }

    /** The network changed (after the VPN's DeviceStateReceiver handled it for the VPN). */
    public static void onConnectivityChange() {
        LOG.info("onConnectivityChange");
    }

    static void onDeviceEvent(Context context, String action) {
        LOG.info(String.format("onDeviceEvent '%s'", action));
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            ensureRunning();
            VpnStarter.onReboot();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            VpnStarter.onScreenUnlock();
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action) && !powerManager.isPowerSaveMode()) {
            VpnStarter.onPowerSaveRecovery();
        } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action) && !powerManager.isDeviceIdleMode()) {
            // Out of doze the tunnel may be stale, so it is reconnected.
            VpnStarter.onPowerSaveRecoveryForced();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        registerReceiver(deviceEventReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(deviceEventReceiver);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
