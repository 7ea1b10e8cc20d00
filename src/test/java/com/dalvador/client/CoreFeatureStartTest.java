/*
 * Drives MainActivity through the VPN prominent disclosure screen and checks both answers.
 * Accepting stores the disclosure preference, moves to the VPN status screen and later activates
 * ODM in FeatureConsentStore. Declining finishes the activity, leaves the preference unset and
 * records event 21054. The third test accepts for a different member and reads back every service
 * the app started to make sure LuthODMService was never among them. Each test reaches the
 * disclosure screen through launchOnboarded and polls its asynchronous results with waitFor.
 */
package com.dalvador.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.odm.LuthODMService;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;
import com.dalvador.client.ui.fragment.prominentdisclosure.ProminentDisclosureVPNFragment;

import org.junit.Test;

import app.device.PreferenceKey;
import app.permission.FeatureConsentStore;
import app.time.PreferenceUtil;

/** The VPN's prominent disclosure and the core feature start. */
public class CoreFeatureStartTest extends AppTest {

    @Test
    public void disclosureOkEnablesAndStartsTheVpnFeatureAndTheBackgroundFeatures() throws Exception {
        MainActivity activity = launchOnboarded(MEMBER, ProminentDisclosureVPNFragment.class);
        // The disclosure screen's accept button; the decline test uses no_thanks_button_id on the
        // same screen.
        activity.findViewById(R.id.sure_button_id).performClick();

        // The screen change happens after the click returns, so it is polled for rather than
        // asserted at once.
        waitFor("the VPN status screen", () -> displayed(activity) instanceof VPNConnectionStatusFragment);
        assertTrue(PreferenceUtil.getBoolean(activity, PreferenceKey.PROMINENT_DISCLOSURE_VPN, false));
        // ODM activation is waited on separately from the screen change, so the test does not
        // assume both settle together.
        waitFor("the background features started", () -> FeatureConsentStore.getInstance().isActivated(FeaturePermissionEnum.ODM));
    }

    @Test
    public void disclosureNoLeavesTheAppWithItsEvent() throws Exception {
        MainActivity activity = launchOnboarded(MEMBER, ProminentDisclosureVPNFragment.class);
        activity.findViewById(R.id.no_thanks_button_id).performClick();

        assertTrue(activity.isFinishing());
        // With a default of false, an unset key also passes, so this only proves the preference
        // was not written as true.
        assertFalse(PreferenceUtil.getBoolean(activity, PreferenceKey.PROMINENT_DISCLOSURE_VPN, false));
        // Events are recorded asynchronously, so the code is polled for in the recorded event
        // list.
        waitFor("the exit event", () -> eventCodes().contains(21054));
    }

    @Test
    public void backgroundFeaturesStartOnlyWhenGrantedAndConsented() throws Exception {
        // Another member account, for which the same accept must not lead to ODM sampling.
        MainActivity activity = launchOnboarded("vpn-only@example.com", ProminentDisclosureVPNFragment.class);
        activity.findViewById(R.id.sure_button_id).performClick();

        // Every service start the accept causes happens before this screen appears, so the queue
        // is complete when it is drained below.
        waitFor("the VPN status screen", () -> displayed(activity) instanceof VPNConnectionStatusFragment);
        // getNextStartedService removes one intent per call and returns null when the queue is
        // empty, so the loop visits each started service exactly once.
        for (Intent started = shadowOf(activity.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(activity.getApplication()).getNextStartedService()) {
            assertFalse(LuthODMService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
