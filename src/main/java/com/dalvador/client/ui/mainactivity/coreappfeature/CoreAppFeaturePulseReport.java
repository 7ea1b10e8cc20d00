/*
 * Starts the pulse report handler as a background-only core app feature and reports success right
 * after the handler's onStart call returns. Because isActive and isBackgroundOnly both return
 * true, the manager's foreground sequence skips it and startAllBackgroundFeatures starts it. It
 * shares the ODM permission with the ODM manager feature, so when checkIsGranted is set, both are
 * started or both are held back.
 */
package com.dalvador.client.ui.mainactivity.coreappfeature;

import androidx.fragment.app.Fragment;

import app.device.PreferenceKey;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.fragment.prominentdisclosure.AbstractProminentDisclosureFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the pulse report handler.
 */
public class CoreAppFeaturePulseReport extends AbstractCoreAppFeature {
    private static final Logger logger = LoggerFactory.getLogger(CoreAppFeaturePulseReport.class);

    private void startPulseReportHandler() {
        logger.info("startPulseReportHandler START");
        SavvyConnectApplication.getPulseReportHandler().onStart();
        logger.info("startPulseReportHandler DONE");
    }

    /**
     * Always active, and with isBackgroundOnly true it is background-only, so only the background loop
     * starts it.
     */
    @Override
    public boolean isActive() {
        logger.info("CoreAppFeaturePulseReport.isActive START");
        boolean active = true;
        logger.info(String.format("CoreAppFeaturePulseReport.isActive DONE, returning '%s'", active));
        return active;
    }

    @Override
    protected boolean isBackgroundOnly() {
        return true;
    }

    @Override
    public FeaturePermissionEnum getPermission() {
        // Unless ODM is granted and consented, the background start passes this feature over. On
        // success, the manager activates ODM in the consent store again.
        return FeaturePermissionEnum.ODM;
    }

    @Override
    public Class<? extends Fragment> getFragmentClass() {
        return null;
    }

    @Override
    public String getName() {
        return "PulseReport";
    }

    @Override
    public Class<? extends AbstractProminentDisclosureFragment> getDisclosureClass() {
        return null;
    }

    @Override
    public PreferenceKey getRequirement() {
        return null;
    }

    @Override
    public void startFeature(final CoreAppFeatureStatusCallbackInterface completionHandler) {
        logger.info("CoreAppFeaturePulseReport.startFeature START");

        startPulseReportHandler();

        // A null handler is allowed. The handler runs on the caller's thread before startFeature
        // returns, so the background loop reaches its next feature only afterwards.
        if (completionHandler != null) {
            completionHandler.onFeatureStartComplete(this, true);
        }

        logger.info("CoreAppFeaturePulseReport.startFeature DONE");
    }
}
