/*
 * Application subclass that runs once per process. It configures logback, installs crash capture,
 * stores the start time and creates notification channels, then constructs every manager in a
 * fixed order and starts the device-event service and the VPN. Each manager lives in an instance
 * field and is reached through a static getter that dereferences the static instance, so every
 * getter needs onCreate to have run first. During onCreate, the getter for a manager not yet built
 * returns null. The class also supplies WorkManager's configuration on demand.
 */
package com.dalvador.client;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;
import com.dalvador.client.fragmentusage.FragmentUsageTracker;
import com.dalvador.client.odm.ODMManager;
import com.dalvador.client.openvpn.core.VpnStarter;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.VPNPauseManager;
import com.dalvador.client.workerstatus.WorkerStatusRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import accessibility.notification.AccessibilityNotifier;
import app.accessibility.AccessibilityConfigManager;
import app.device.CrashReporter;
import app.device.PreferenceKey;
import app.environment.ExecutionEnvironments;
import app.hibernation.HibernationMonitor;
import app.interaction.InteractionEvent;
import app.interaction.UserInteractionEventManager;
import app.notification.ChannelId;
import app.notification.NotificationDisplayManager;
import app.notification.SnsEndpointManager;
import app.time.LogConfigurator;
import app.time.PreferenceUtil;
import app.vpn.VpnConfigService;
import app.vpn.ConnectionTimeTracker;

import pulse.PulseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application: sets up logging and crash capture, records the start time, makes the
 * notification channels and builds the managers that the rest of the app reaches through the
 * static getters.
 */
public class SavvyConnectApplication extends Application implements Configuration.Provider {
    private static final Logger logger = LoggerFactory.getLogger(SavvyConnectApplication.class);

    /**
     * Set first in onCreate and never cleared. Every static getter goes through it, so a call made
     * before Application.onCreate throws NullPointerException.
     */
    private static SavvyConnectApplication instance;

    private ExecutionEnvironments executionEnvironments;
    private UserInteractionEventManager userInteractionEventManager;
    private FragmentUsageTracker fragmentUsageTracker;
    private WorkerStatusRegistry workerStatusRegistry;
    private FeaturePermissionsManager featurePermissionsManager;
    private VpnConfigService vpnConfigService;
    private AccessibilityConfigManager accessibilityConfigManager;
    private HibernationMonitor hibernationMonitor;
    private NotificationDisplayManager notificationDisplayManager;
    private AccessibilityNotifier accessibilityNotifier;
    private SnsEndpointManager snsEndpointManager;
    private ODMManager odmManager;
    private PulseManager pulseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs before the first log call, so "onCreate START" and everything after it go to the
        // configured appenders.
        configureLogging();
        logger.info("onCreate START");
        CrashReporter.install();
        // Stored as decimal epoch milliseconds, replacing the previous start's value on every
        // process start.
        PreferenceUtil.setString(this, PreferenceKey.KEY_APP_START_TIME, String.valueOf(System.currentTimeMillis()));
        // Channels are created before any manager is built, so the managers constructed below find
        // them already in place.
        createNotificationChannels();

        executionEnvironments = new ExecutionEnvironments(this);
        fragmentUsageTracker = new FragmentUsageTracker();
        userInteractionEventManager = new UserInteractionEventManager();
        // The APP_STARTED event is logged right after its manager is built; managers constructed
        // later can log through the getter.
        userInteractionEventManager.logEvent(InteractionEvent.APP_STARTED, "");
        workerStatusRegistry = new WorkerStatusRegistry();
        featurePermissionsManager = new FeaturePermissionsManager();
        vpnConfigService = new VpnConfigService();
        accessibilityConfigManager = new AccessibilityConfigManager();
        hibernationMonitor = new HibernationMonitor();
        hibernationMonitor.onStart(false);
        notificationDisplayManager = new NotificationDisplayManager();
        accessibilityNotifier = new AccessibilityNotifier();
        // The notifier is registered as a listener before its onAppStarted call, so the display
        // manager already holds it when the notifier starts.
        notificationDisplayManager.registerListener(accessibilityNotifier);
        accessibilityNotifier.onAppStarted();
        snsEndpointManager = new SnsEndpointManager();
        odmManager = new ODMManager();
        pulseManager = new PulseManager();
        // VPN: the pause button's manager, the connection history, then the VPN if it should run
        vpnPauseManager = new VPNPauseManager();
        connectionTimeTracker = new ConnectionTimeTracker();
        // By this point every field, including the VPN pair just above, is assigned, so the
        // service and VpnStarter see non-null managers through the getters.
        LuthIntentService.ensureRunning();
        VpnStarter.onAppStarted();
        logger.info("onCreate DONE");
    }

    /**
     * Reads the logback configuration asset and points its DebugLog appender at the app's files
     * directory.
     */
    private void configureLogging() {
        // Logs go to a logs subfolder of the app's private files directory: debug.log, with
        // debug.%i.log as the indexed roll-over name pattern handed to LogConfigurator.
        File logDir = new File(getFilesDir(), "logs");
        try (InputStream config = getAssets().open("logback.xml")) {
            LogConfigurator.configure(config, new File(logDir, "debug.log").getPath(), new File(logDir, "debug.%i.log").getPath());
        } catch (IOException e) {
            // On failure only an error is logged, and startup continues with logging not
            // configured by this method.
            logger.error("configureLogging could not read the logback configuration", e);
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26 onward; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Recreating a channel with an existing id does not reset the importance the user
            // chose. Membership status uses high importance, and offers use the default.
            notificationManager.createNotificationChannel(new NotificationChannel(
                    ChannelId.URGENT_MEMBERSHIP_STATUS_NOTIFICATION_CHANNEL.getValue(),
                    getString(R.string.channel_membership_status), NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel(
                    ChannelId.PARTICIPATION_INCENTIVE_OFFERS_CHANNEL.getValue(),
                    getString(R.string.channel_participation_incentive_offers), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * WorkManager is initialised on first use with this configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Uses WorkManager's default settings; no worker factory or executor is customised.
        return new Configuration.Builder().build();
    }

    public static Context getAppContext() {
        // Returns the application context, which outlives any activity and so can be held by
        // static code.
        return instance.getApplicationContext();
    }

    public static ExecutionEnvironments getExecutionEnvironmentManager() {
        return instance.executionEnvironments;
    }

    public static UserInteractionEventManager getUserInteractionEventManager() {
        return instance.userInteractionEventManager;
    }

    public static FragmentUsageTracker getFragmentUsageTracker() {
        return instance.fragmentUsageTracker;
    }

    public static WorkerStatusRegistry getWorkStatusManager() {
        return instance.workerStatusRegistry;
    }

    public static FeaturePermissionsManager getFeaturePermissionsManager() {
        return instance.featurePermissionsManager;
    }

    public static VpnConfigService getVpnConnectionConfigManager() {
        return instance.vpnConfigService;
    }

    public static AccessibilityConfigManager getAccessibilityConfigManager() {
        return instance.accessibilityConfigManager;
    }

    public static ODMManager getLuthODMManager() {
        return instance.odmManager;
    }

    public static NotificationDisplayManager getNotificationDisplayManager() {
        return instance.notificationDisplayManager;
    }

    public static PulseManager getPulseReportHandler() {
        return instance.pulseManager;
    }

    public static HibernationMonitor getHibernationManager() {
        return instance.hibernationMonitor;
    }

    /**
     * The SNS endpoint manager (push registration).
     */
    public static SnsEndpointManager getSnsEndpointManager() {
        return instance.snsEndpointManager;
    }

    // VPN
    private VPNPauseManager vpnPauseManager;
    /**
     * The VPN pair is declared here but assigned near the end of onCreate, so their getters return
     * null to anything that runs earlier in onCreate.
     */
    private ConnectionTimeTracker connectionTimeTracker;

    public static VPNPauseManager getVpnPauseManager() {
        return instance.vpnPauseManager;
    }

    public static ConnectionTimeTracker getConnectionTimeTracker() {
        return instance.connectionTimeTracker;
    }
}
