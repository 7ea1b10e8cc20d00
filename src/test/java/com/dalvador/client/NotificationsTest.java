/*
 * Checks the app's system notifications and where they lead. The hibernation notification with id
 * 34 is posted only once the stored restriction timestamp is old enough, and tapping it opens
 * PermissionRequestHibernationFragment. The accessibility notification with id 33 is raised while
 * the accessibility service is off in secure settings and cancelled once it is on, which also
 * leads to one accessibility/config request. The notification comes back after the notification
 * permission is granted, and a tapped notification intent opens its screen and sends event 21101.
 * The helpers write the hibernation timestamp and the enabled-services setting directly, then idle
 * the main looper so the app's listeners run before the assertions.
 */
package com.dalvador.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.dalvador.client.accessibility.ActivityTrackingService;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.ODMFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestEnableActivityTrackingFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestHibernationFragment;
import com.dalvador.client.workerstatus.WorkerStatus;
import com.dalvador.client.workmanager.HibernationCheckWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import app.permission.FeatureConsentStore;
import backend.BackendStandIn;

/** Hibernation check, accessibility state, notifications that open their screen. */
public class NotificationsTest extends AppTest {

    private static NotificationManager notifications() {
        // Uses the application context so the same manager is shared with the app code that posts
        // the notifications.
        return SavvyConnectApplication.getAppContext().getSystemService(NotificationManager.class);
    }

    @Test
    public void restrictedAppGetsTheHibernationNotificationWhichOpensItsScreen() throws Exception {
        activateDevice(MEMBER);
        // Runs the hibernation check worker once before the timestamp is changed by hand.
        runNow(HibernationCheckWorker.class);
        // The first check must have stored state 5 and left the worker with a positive interval
        // before the test writes its own timestamp, so the test starts from a finished run.
        waitFor("the first check to save the restriction and re-arm", () -> SavvyConnectApplication.getHibernationManager().getStateFromSharedPreferences() == 5
                && WorkerStatus.getInstance(HibernationCheckWorker.class).getInterval() > 0);
        // Ten minutes ago stores now minus 600,000 ms, too recent for notification 34.
        restrictedSince(10);
        checkHibernation();
        assertNull("restricted for 10 minutes, not the stand-in's 1440", shadowOf(notifications()).getNotification(34));

        // 1441 minutes is one past 1440, just over a day, so the next check posts notification 34.
        restrictedSince(1441);
        checkHibernation();
        assertNotNull(shadowOf(notifications()).getNotification(34));
        // A repeat check with the same old timestamp must keep the notification rather than cancel
        // it.
        checkHibernation();
        assertNotNull("still restricted since a day ago", shadowOf(notifications()).getNotification(34));

        Notification notification = shadowOf(notifications()).getNotification(34);
        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent, so
        // launching it reproduces the user's tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        assertTrue(displayed(controller.get()) instanceof PermissionRequestHibernationFragment);
        // Tears down the extra activity so it does not stay alive into later tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void accessibilityServiceOffNotifiesAndOnFetchesTheConfigAndCancels() throws Exception {
        activateDevice(MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ACCESSIBILITY);
        // An empty enabled-services list means no accessibility service is on, which raises
        // notification 33.
        setAccessibilityService("");
        waitFor("the accessibility notification", () -> shadowOf(notifications()).getNotification(33) != null);

        // Clears earlier requests so the single config request counted below is the one caused by
        // turning the service on.
        BackendStandIn.clearReceived();
        // flattenToString gives the package/class form that the enabled-services setting holds.
        setAccessibilityService(new ComponentName(SavvyConnectApplication.getAppContext(), ActivityTrackingService.class).flattenToString());
        waitFor("the notification cancelled", () -> shadowOf(notifications()).getNotification(33) == null);
        waitFor("the config fetched", () -> BackendStandIn.received("accessibility/config").size() == 1);
    }

    @Test
    public void grantingNotificationsShowsThePendingNotificationsAgain() throws Exception {
        activateDevice(MEMBER);
        FeatureConsentStore.getInstance().consentToFeature(FeaturePermissionEnum.ACCESSIBILITY);
        MainActivity activity = launch();
        // Accepts the core features welcome screen; the notification permission is not granted
        // yet, so notification 33 must not be showing.
        activity.findViewById(R.id.sure_button_id).performClick();
        assertNull(shadowOf(notifications()).getNotification(33));

        // The second click accepts the notification permission request, and the system dialog is
        // then answered with a grant.
        activity.findViewById(R.id.sure_button_id).performClick();
        answerPermissionRequest(activity, true);
        // The pending notification is posted again after the grant, so the test polls for it.
        waitFor("the activity tracking notification shown again", () -> shadowOf(notifications()).getNotification(33) != null);
    }

    @Test
    public void notificationTappedOnceEveryFeatureStartedKeepsItsScreenAndSendsItsEvent() throws Exception {
        // This member's features all start, so the test first waits for the ODM screen before
        // simulating a tap.
        MainActivity activity = launchOnboarded("odm-tracking@example.com", ODMFragment.class);
        waitFor("every feature started", () -> displayed(activity) instanceof ODMFragment);
        String screen = PermissionRequestEnableActivityTrackingFragment.class.getSimpleName();

        // createNotificationIntent returns a PendingIntent; its saved intent is the one a tap on
        // the notification would deliver.
        Intent tapped = shadowOf(MainActivity.createNotificationIntent(activity, screen, "Activity tracking")).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        // Idles so the activity can finish moving to the screen named in the intent.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(displayed(controller.get()) instanceof PermissionRequestEnableActivityTrackingFragment);
        // The tap event must carry code 21101 and the screen's simple class name as its data.
        waitFor("the tap event with the screen's name", () -> events().stream().anyMatch(event -> event.get("eventCode").getAsInt() == 21101
                && event.get("data").getAsString().equals(screen)));
        controller.pause().stop().destroy();
    }

    private static void restrictedSince(int minutesAgo) {
        // Backdates the stored timestamp from the current wall-clock time; for example, 1441
        // stores now minus 86,460,000 ms.
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATE_STATE_TIMESTAMP,
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutesAgo));
    }

    /** The monitor asks for the restriction status again, as each run of the check worker does. */
    private static void checkHibernation() {
        SavvyConnectApplication.getHibernationManager().registerSystemPermissionChangeListener();
        // Lets the callbacks posted by re-registering run before the caller checks notifications.
        ShadowLooper.idleMainLooper();
    }

    /** Turns the app's accessibility service on or off in the system settings, as the user does. */
    private static void setAccessibilityService(String enabledServices) {
        // Writes the setting the way the system records the user's switch in accessibility
        // settings.
        Settings.Secure.putString(SavvyConnectApplication.getAppContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
        // Announces the change on the setting's URI so content observers registered for it are
        // called.
        SavvyConnectApplication.getAppContext().getContentResolver()
                .notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null);
        // Runs the observers' main-thread work before the caller's assertions.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
