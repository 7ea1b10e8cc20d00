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
import org.robolectric.shadows.ShadowLooper;

import app.device.PreferenceKey;
import app.permission2.FeatureConsentStore;
import app.time.PreferenceUtil;

/** Job 9: the VPN's prominent disclosure and the core feature start. */
public class CoreFeatureStartTest extends AppTest {

    /** Activated, consented to the core features, every permission screen already answered. */
    private MainActivity launchToDisclosure(String member) throws Exception {
        activateDevice(member);
        MainActivity activity = launch();
        activity.findViewById(R.id.sure_button_id).performClick();
        for (int screen = 0; screen < 5 && !(displayed(activity) instanceof ProminentDisclosureVPNFragment); screen++) {
            activity.findViewById(R.id.no_thanks_button_id).performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void disclosureOkEnablesAndStartsTheVpnFeatureAndTheBackgroundFeatures() throws Exception {
        MainActivity activity = launchToDisclosure(MEMBER);
        activity.findViewById(R.id.sure_button_id).performClick();

        waitFor("the VPN status screen", () -> displayed(activity) instanceof VPNConnectionStatusFragment);
        assertTrue(PreferenceUtil.getBoolean(activity, PreferenceKey.PROMINENT_DISCLOSURE_VPN, false));
        waitFor("the background features started", () -> FeatureConsentStore.getInstance().isActivated(FeaturePermissionEnum.ODM));
    }

    @Test
    public void disclosureNoLeavesTheAppWithItsEvent() throws Exception {
        MainActivity activity = launchToDisclosure(MEMBER);
        activity.findViewById(R.id.no_thanks_button_id).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(PreferenceUtil.getBoolean(activity, PreferenceKey.PROMINENT_DISCLOSURE_VPN, false));
        waitFor("the exit event", () -> eventCodes().contains(21054));
    }

    @Test
    public void backgroundFeaturesStartOnlyWhenGrantedAndConsented() throws Exception {
        MainActivity activity = launchToDisclosure("vpn-only@example.com");
        activity.findViewById(R.id.sure_button_id).performClick();

        waitFor("the VPN status screen", () -> displayed(activity) instanceof VPNConnectionStatusFragment);
        for (Intent started = shadowOf(activity.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(activity.getApplication()).getNextStartedService()) {
            assertFalse(LuthODMService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
