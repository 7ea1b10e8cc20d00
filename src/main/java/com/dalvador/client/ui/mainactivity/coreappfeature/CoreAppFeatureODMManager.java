/*
 * Starts the ODM manager as a background-only core app feature and reports success as soon as the
 * manager's onStart call returns. isActive and isBackgroundOnly both return true, so
 * getNextCoreAppFeature in the manager passes over it. Only startAllBackgroundFeatures starts it,
 * and then only when checkIsGranted is false or the ODM permission is granted and consented. The
 * completion report goes to the manager itself, which then activates the ODM permission in the
 * consent store.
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
 * This class starts the ODM Manager as a background-only core app feature.
 */
public class CoreAppFeatureODMManager extends AbstractCoreAppFeature {
    private static final Logger logger = LoggerFactory.getLogger(CoreAppFeatureODMManager.class);

    /**
     * Always active, and with isBackgroundOnly true it is background-only: startAllBackgroundFeatures
     * starts it and the foreground sequence skips it.
     */
    @Override
    public boolean isActive() {
        logger.info("CoreAppFeatureODMManager.isActive START");
        boolean active = true;
        logger.info(String.format("CoreAppFeatureODMManager.isActive DONE, returning '%s'", active));
        return active;
    }

    @Override
    protected boolean isBackgroundOnly() {
        // True makes the foreground sequence skip this feature and lets the background loop start
        // it.
        return true;
    }

    @Override
    public FeaturePermissionEnum getPermission() {
        // This permission gates the background start, and it is the one activated in the consent
        // store on success.
        return FeaturePermissionEnum.ODM;
    }

    @Override
    public Class<? extends Fragment> getFragmentClass() {
        return null;
    }

    @Override
    public String getName() {
        return "ODMManager";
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
        logger.info("CoreAppFeatureODMManager.startFeature START");
        startOdmManager();

        // Success is reported whatever onStart did internally, but if onStart throws, no
        // completion is reported.
        if (completionHandler != null) {
            completionHandler.onFeatureStartComplete(this, true);
        }

        logger.info("CoreAppFeatureODMManager.startFeature DONE");
    }

    /** Starts the ODM manager. */
    public void startOdmManager() {
        logger.info("startODMManager BEGIN");
        SavvyConnectApplication.getLuthODMManager().onStart();
        logger.info("startODMManager END");
    }
}
