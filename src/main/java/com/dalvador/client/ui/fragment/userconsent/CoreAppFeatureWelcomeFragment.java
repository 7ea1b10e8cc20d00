/*
 * Builds the core-features consent screen, whose body holds one paragraph for each feature the
 * user has already been granted. A fixed map from feature to description string decides both which
 * features are checked and in what order. getContentText joins a start text, the granted
 * paragraphs and an end text, then renders the whole as HTML. Accepting or refusing is handled by
 * the parent class, which logs and reports the core-feature events returned here.
 */
package com.dalvador.client.ui.fragment.userconsent;

import android.text.Spanned;

import app.interaction.InteractionEvent;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreAppFeatureWelcomeFragment extends AbstractUserConsentFragment {
    private static final Logger logger = LoggerFactory.getLogger(CoreAppFeatureWelcomeFragment.class);

    /**
     * LinkedHashMap keeps insertion order, so the paragraphs always appear as SURVEY, VPN, ODM
     * whichever of them are granted; a feature must be added here to be listed at all.
     */
    private static final Map<FeaturePermissionEnum, Integer> contentByFeature = new LinkedHashMap<>();
    static {
        contentByFeature.put(FeaturePermissionEnum.SURVEY, R.string.core_app_features_content_survey);
        contentByFeature.put(FeaturePermissionEnum.VPN, R.string.core_app_features_content_vpn);
        contentByFeature.put(FeaturePermissionEnum.ODM, R.string.core_app_features_content_odm);
    }

    /**
     * Throws if called. The parent fragment never asks for a request code.
     */
    @Override
    protected Integer getRequestCode() {
        throw new AbstractMethodError();
    }

    @Override
    protected CharSequence getTitleText(){
        return getString(R.string.core_app_features);
    }

    @Override
    protected CharSequence getCallToActionText(){
        logger.info("getCallToActionPhrase START");
        Spanned callToActionPhrase = formatContent(getString(R.string.core_app_features_call_to_action));
        logger.info(String.format("getCallToActionPhrase DONE, returning '%s'", callToActionPhrase));
        return callToActionPhrase;
    }

    @Override
    protected CharSequence getContentText(){
        logger.info("getFragmentContent START");

        // The pieces are joined as raw strings and converted to HTML once at the end, so a tag
        // opened in the start text can be closed in the end text. With only VPN and ODM granted
        // the text is start + VPN + ODM + end; with none granted it is just start + end.
        StringBuilder builder = new StringBuilder();
        builder.append(getActivityContext().getString(R.string.core_app_features_content_start));

        FeaturePermissionsManager featurePermissionsManager = SavvyConnectApplication.getFeaturePermissionsManager();

        Set<Map.Entry<FeaturePermissionEnum, Integer>> entries = contentByFeature.entrySet();
        for(Map.Entry<FeaturePermissionEnum, Integer> entry : entries) {
            /*
             * include in welcome screen content only if the user has consented to allow
             * the feature in question
             */
            final FeaturePermissionEnum feature = entry.getKey();
            final Integer featureDescriptionResId = entry.getValue();
            // Grants are read each time the content is built, so the list matches the permissions
            // as they stand when the view is filled or shown again.
            if(featurePermissionsManager.isGranted(feature)) {
                builder.append(getActivityContext().getString(featureDescriptionResId));
            }
        }
        builder.append(getActivityContext().getString(R.string.core_app_features_content_end));
        Spanned fragmentContent = formatContent(builder.toString());
        logger.info(String.format("getFragmentContent DONE, returning '%s'", fragmentContent));
        return fragmentContent;
    }

    @Override
    protected InteractionEvent getSawEvent() {
        return InteractionEvent.USER_SAW_CORE_FEATURE_CONSENT;
    }

    @Override
    protected InteractionEvent getOptedInEvent() {
        return InteractionEvent.USER_OPTED_INTO_CORE_FEATURES;
    }

    @Override
    protected InteractionEvent getOptedOutEvent() {
        return InteractionEvent.USER_OPTED_OUT_OF_CORE_FEATURES;
    }

    @Override
    protected InteractionEvent getExitedEvent() {
        return InteractionEvent.USER_EXITED_AT_CORE_FEATURE_CONSENT;
    }
}
