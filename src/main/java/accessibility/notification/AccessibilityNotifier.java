/*
 * Keeps one user-intervention notification in step with the accessibility state. App start,
 * reboot, screen unlock, background work, a helper callback result and a display request all run
 * the same refresh. The refresh checks the feature permission and whether the accessibility
 * service is active, then either cancels the held notification or posts a new one. The only shared
 * state is the notification field, which lets a later refresh cancel what an earlier one posted.
 */
package accessibility.notification;

import app.callback.AccessibilityHelper;
import app.callback.BooleanCallback;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import app.notification.InterventionNotificationId;
import app.notification.NotificationDisplayListener;
import background.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessibilityNotifier implements BooleanCallback, BackgroundTask, NotificationDisplayListener {

  private static final Logger logger = LoggerFactory.getLogger(AccessibilityNotifier.class);
  /**
   * Holds the notification this instance last posted, or null when nothing is outstanding; removal
   * cancels it and then clears it.
   */
  private UserInterventionNotification notification = null;

  public AccessibilityNotifier() {
    // Registering here means every result the helper delivers reaches onResult and triggers a
    // refresh.
    AccessibilityHelper.getInstance().addListener(this);
  }

  /**
   * Permission is checked before service state, so a missing grant or consent leads to removal
   * even when the service is active.
   */
  private void refreshNotification() {

    /*
     * Does the app have the accessibility feature granted and consented?
     */
    final boolean accessibilityFeatureAllowed = SavvyConnectApplication.getFeaturePermissionsManager()
        .isGrantedAndConsented(FeaturePermissionEnum.ACCESSIBILITY);

    if (!accessibilityFeatureAllowed) {
      // No! The Accessibility feature is NOT allowed.
      logger.warn("showOrRemoveNotification sees Accessibility feature permission is NOT granted and consented, requesting notification be removed");
      removeUserInterventionNotification();

    } else if (AccessibilityHelper.getInstance().isServiceActive()) {
      // Accessibility feature allowed
      // Accessibility service IS active
      // Show no notification then, if one exists, remove it.
      logger.info("showOrRemoveNotification sees Accessibility Service IS ACTIVE, requesting notification be removed");
      removeUserInterventionNotification();

    } else {
      // Accessibility feature allowed
      // Accessibility service IS NOT active
      // Confirm notification exists.
      logger.info("showOrRemoveNotification sees Accessibility Service IS NOT ACTIVE, posting a notification to enable");
      // Reached only when the feature is allowed and the service is inactive.
      showUserInterventionNotification();
    }
  }

  private void showUserInterventionNotification() {
    logger.info("showUserInterventionNotification START");

    final InterventionNotificationId notificationId = InterventionNotificationId.ACCESSIBILITY_USER_INTERVENTION_NOTIFICATION;
    // Each call builds a fresh object and overwrites the field with it.
    notification = new UserInterventionNotification(notificationId);
    logger.info(String.format("showUserInterventionNotification sending notification '%s'", notification));
    notification.sendNotification(SavvyConnectApplication.getAppContext());

    logger.info("showUserInterventionNotification DONE");
  }

  public void onAppStarted() {
    logger.info("onAppStarted BEGIN");

    refreshNotification();

    logger.info("onAppStarted END");
  }

  public void onReboot() {
    logger.info("onReboot BEGIN");

    refreshNotification();

    logger.info("onReboot END");
  }

  public void onScreenUnlock() {
    logger.info("onScreenUnlock START");

    refreshNotification();

    logger.info("onScreenUnlock END");
  }

  public void removeUserInterventionNotification() {

    logger.info("removeUserInterventionNotification START");
    // Null means nothing has been posted since the last removal, so there is nothing to cancel.
    if (notification == null) {
      logger.warn("removeUserInterventionNotification cannot remove a NULL notification");

    } else {
      logger.info("removeUserInterventionNotification requesting notification be cancelled");
      notification.cancelNotification(SavvyConnectApplication.getAppContext());
      // Clearing the field makes a second removal in a row only log a warning.
      notification = null;
    }
    logger.info("removeUserInterventionNotification END");
  }

  // BackgroundTask implementation

  @Override
  public void executeBackgroundWork() {
    refreshNotification();
  }

  // BooleanCallback implementation

  @Override
  public void onResult(boolean result) {
    // The boolean is not consulted; any result just re-runs the same check.
    refreshNotification();
  }

  // NotificationDisplayListener implementation
  @Override
  public void showNotification() {
    refreshNotification();
  }
}
