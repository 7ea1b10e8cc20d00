/*
 * Walks a newly activated device through MainActivity's onboarding. The core features welcome
 * screen lists what the member is granted, and accepting it records consent for VPN and ODM, while
 * declining finishes the activity. Each permission request stores the user's answer in
 * PermissionGrantStore and moves on to the next request screen. Members with fewer granted
 * features are used to check that FragmentRestrictionChecker refuses screens of features not
 * granted, that the drawer lists only the allowed screens, and that the same landing screen comes
 * back after a relaunch.
 */
package com.dalvador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.ODMFragment;
import com.dalvador.client.ui.fragment.WorkerStatusFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestAppUsageStatsFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestPostNotificationFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestReadPhoneStateFragment;
import com.dalvador.client.ui.fragment.prominentdisclosure.ProminentDisclosureVPNFragment;
import com.dalvador.client.ui.fragment.userconsent.CoreAppFeatureWelcomeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.permission.FeatureConsentStore;
import app.permission.PermissionGrantStore;
import permission.PermissionOptListener;
import restriction.FragmentRestrictionChecker;

/** Core features consent, the permission requests and restricted screens. */
public class OnboardingTest extends AppTest {

    /**
     * Activates the device without onboarding, so the launched activity starts on the core
     * features welcome screen.
     */
    private MainActivity launchActivated(String member) throws Exception {
        activateDevice(member);
        return launch();
    }

    @Test
    public void coreFeaturesConsentListsTheGrantedFeaturesAndConsentsToThem() throws Exception {
        MainActivity activity = launchActivated(MEMBER);

        assertTrue(displayed(activity) instanceof CoreAppFeatureWelcomeFragment);
        String content = ((TextView) activity.findViewById(R.id.welcome_screen_content_id)).getText().toString();
        // The welcome text must mention both core features granted to this member.
        assertTrue(content.contains("VPN") && content.contains("Device metering"));
        activity.findViewById(R.id.sure_button_id).performClick();

        assertTrue(FeatureConsentStore.getInstance().hasConsentedTo(FeaturePermissionEnum.VPN));
        assertTrue(FeatureConsentStore.getInstance().hasConsentedTo(FeaturePermissionEnum.ODM));
        // Accepting moves straight on to the notification permission request.
        assertTrue(displayed(activity) instanceof PermissionRequestPostNotificationFragment);
    }

    @Test
    public void coreFeaturesOptOutLeavesTheApp() throws Exception {
        MainActivity activity = launchActivated(MEMBER);
        activity.findViewById(R.id.no_thanks_button_id).performClick();

        assertTrue(activity.isFinishing());
        // The decline is reported with event 20010, recorded asynchronously.
        waitFor("the opt-out event", () -> eventCodes().contains(20010));
    }

    @Test
    public void grantAndDenyAreRecordedAndTheSequenceMovesOn() throws Exception {
        // Usage access is set to ignored so the app-usage request is still pending when the
        // sequence reaches it.
        RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launchActivated(MEMBER);
        // Accepts the welcome screen; the next click is on the notification permission request.
        activity.findViewById(R.id.sure_button_id).performClick();

        activity.findViewById(R.id.sure_button_id).performClick();
        // Grants the system permission dialog; the answer is recorded as OPT_IN.
        answerPermissionRequest(activity, true);
        assertEquals(PermissionOptListener.OptType.OPT_IN, PermissionGrantStore.getInstance().getGrant(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(displayed(activity) instanceof PermissionRequestReadPhoneStateFragment);

        activity.findViewById(R.id.sure_button_id).performClick();
        // Denies the phone-state dialog; the sequence still moves on, with the answer recorded as
        // OPT_OUT.
        answerPermissionRequest(activity, false);
        assertEquals(PermissionOptListener.OptType.OPT_OUT, PermissionGrantStore.getInstance().getGrant(Manifest.permission.READ_PHONE_STATE));
        assertTrue(displayed(activity) instanceof PermissionRequestAppUsageStatsFragment);
    }

    @Test
    public void screensOfFeaturesNotGrantedAreRefused() throws Exception {
        MainActivity activity = launchActivated("vpn-only@example.com");

        // The restriction holds from launch, before the welcome screen is accepted.
        assertTrue(FragmentRestrictionChecker.isFragmentRestricted(WorkerStatusFragment.class, activity));
        activity.findViewById(R.id.sure_button_id).performClick();
        // The requests are skipped asynchronously after the accept, so the disclosure screen is
        // polled for.
        waitFor("the VPN disclosure, every permission request skipped", () -> displayed(activity) instanceof ProminentDisclosureVPNFragment);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Only one drawer entry remains for this member.
        assertEquals(1, ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter().getCount());
    }

    @Test
    public void memberWithoutTheVpnEndsOnTheFirstDrawerScreenAllowedAlsoAfterARestart() throws Exception {
        MainActivity activity = launchOnboarded("odm-only@example.com", ODMFragment.class);
        waitFor("the ODM screen once every feature started", () -> displayed(activity) instanceof ODMFragment);

        // A fresh launch must land on the same ODM screen, so the choice of landing screen
        // survives a restart.
        MainActivity restarted = launch();
        waitFor("the ODM screen after a restart", () -> displayed(restarted) instanceof ODMFragment);
    }
}
