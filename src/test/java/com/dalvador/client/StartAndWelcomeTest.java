/*
 * Checks what starting MainActivity sets up and the choice on the welcome consent screen. Start
 * must put the log at files/logs/debug.log and install CrashReporter as the default
 * uncaught-exception handler. It must also store the app start time and create the
 * membership_status_messages notification channel. eventCodes returns the codes of the logged
 * events. Sure must lead to the sign-in form, and No thanks must finish the activity, each logging
 * its own event.
 */
package com.dalvador.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.RegisterFragment;
import com.dalvador.client.ui.fragment.userconsent.WelcomeFragment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.device.CrashReporter;
import app.device.PreferenceKey;
import app.time.LogFileUtil;
import app.time.PreferenceUtil;

/** The app's start, and the welcome consent. */
public class StartAndWelcomeTest extends AppTest {

    @Test
    public void startSetsUpTheAppAndShowsWelcome() throws Exception {
        MainActivity activity = launch();
        Context context = SavvyConnectApplication.getAppContext();

        assertTrue(displayed(activity) instanceof WelcomeFragment);
        assertTrue(LogFileUtil.getLogFilePath().endsWith("files/logs/debug.log"));
        // The log file must already hold the entry written as the app starts.
        assertTrue(Files.readString(new File(context.getFilesDir(), "logs/debug.log").toPath()).contains("onCreate START"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertNotNull(PreferenceUtil.getString(context, PreferenceKey.KEY_APP_START_TIME, null));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("membership_status_messages"));
        // equals on the whole list means only these two events were logged, and in this order.
        waitFor("the app start and welcome events, in order", () -> eventCodes().equals(Arrays.asList(20001, 20002)));
    }

    @Test
    public void sureLeadsToSignIn() {
        MainActivity activity = launch();
        activity.findViewById(R.id.sure_button_id).performClick();

        assertTrue(displayed(activity) instanceof RegisterFragment);
        // contains is enough here, because the start events are logged before this one.
        waitFor("the opt-in event", () -> eventCodes().contains(20004));
    }

    @Test
    public void noThanksLeavesTheApp() {
        MainActivity activity = launch();
        activity.findViewById(R.id.no_thanks_button_id).performClick();

        // No thanks finishes the activity rather than moving to another screen.
        assertTrue(activity.isFinishing());
        waitFor("the opt-out event", () -> eventCodes().contains(20003));
    }
}
