/*
 * Callback NotificationDisplayManager invokes on each registered listener to have it show its
 * notification.
 */
package app.notification;

public interface NotificationDisplayListener {

    public void showNotification();
  
}
