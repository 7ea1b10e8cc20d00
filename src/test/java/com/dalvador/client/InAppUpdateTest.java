/*
 * Swaps the store update client that InAppUpdateManager uses for a FakeAppUpdateManager offering a
 * flexible update, then follows MainActivity's snackbar prompts through each stage. The fake is
 * shared state: the Before method installs it through the factory before any launch, and each test
 * advances it with calls such as userAcceptsUpdate or downloadCompletes. After each step the
 * snackbar helper idles the main looper so the activity can react, then reads the newest
 * snackbar's text. tapSnackbarAction presses the action of that same topmost snackbar, so reading
 * and tapping alternate in that order.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvador.client.ui.MainActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.inappupdate.InAppUpdateManager;

/** An update offered by the store (app-update's FakeAppUpdateManager) taken through MainActivity's snackbars. */
public class InAppUpdateTest extends AppTest {
    /**
     * One fake per test, created fresh in the Before method so no update state carries over
     * between tests.
     */
    private FakeAppUpdateManager store;

    @Before
    public void offerAnUpdate() {
        store = new FakeAppUpdateManager(SavvyConnectApplication.getAppContext());
        // Offers update 8936 as a flexible update, the kind whose progress the snackbars report.
        store.setUpdateAvailable(8936, AppUpdateType.FLEXIBLE);
        store.setUpdatePriority(3);
        // The lambda ignores the context and always returns this one fake, so the activity and the
        // test drive the same object.
        InAppUpdateManager.getInstance().setAppUpdateManagerFactory(context -> store);
    }

    /** The text of the snackbar on screen, after its animations. */
    private static String snackbar(Activity activity) {
        // Two seconds of idle time lets snackbar show and hide animations finish before the view
        // tree is inspected.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A newly shown snackbar is expected as the content view's last child.
        View last = content.getChildAt(content.getChildCount() - 1);
        // Anything other than a snackbar there yields null, which fails the equality assertions in
        // the tests.
        return last instanceof Snackbar.SnackbarLayout ? ((TextView) last.findViewById(R.id.snackbar_text)).getText().toString() : null;
    }

    private static void tapSnackbarAction(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes a snackbar is the last child, as left by the preceding snackbar call; otherwise
        // findViewById returns null here.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.snackbar_action).performClick();
        // Idles once so the action's click handler and anything it posts run before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anOfferedUpdateIsDownloadedInstalledAndRestarted() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.in_app_update_message_download), snackbar(activity));

        tapSnackbarAction(activity);
        // Tapping the download prompt opened the fake's confirmation dialog.
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        // The fake does not deliver the dialog's result itself, so RESULT_OK for request code 454
        // is handed to the activity by hand.
        shadowOf(activity).callOnActivityResult(454, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.in_app_update_message_downloading), snackbar(activity));

        // Advancing the fake's download to completion is what makes the install prompt appear.
        store.downloadStarts();
        store.downloadCompletes();
        assertEquals(activity.getString(R.string.in_app_update_message_install), snackbar(activity));
        tapSnackbarAction(activity);
        // Tapping the install prompt starts the install, which the fake shows as its splash
        // screen.
        assertTrue(store.isInstallSplashScreenVisible());
        assertEquals(activity.getString(R.string.in_app_update_message_installing), snackbar(activity));

        store.installCompletes();
        assertEquals(activity.getString(R.string.in_app_update_message_installed), snackbar(activity));
        tapSnackbarAction(activity);
        // An extra idle lets the restart triggered by the installed prompt's action finish tearing
        // the activity down.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void aDeclinedUpdateOffersToTryAgain() {
        MainActivity activity = launch();
        // Called only to let the download prompt appear before its action is tapped; its text is
        // not checked here.
        snackbar(activity);
        tapSnackbarAction(activity);
        store.userRejectsUpdate();
        // A cancelled result after the rejection is what leads to the retry prompt.
        shadowOf(activity).callOnActivityResult(454, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.in_app_update_message_retry), snackbar(activity));

        tapSnackbarAction(activity);
        ShadowLooper.idleMainLooper();
        // Retrying opens the confirmation dialog again.
        assertTrue(store.isConfirmationDialogVisible());
    }
}
