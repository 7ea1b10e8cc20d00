/*
 * Fills the first welcome consent screen from string resources: a plain title, HTML-formatted
 * content and call-to-action texts, and the four welcome interaction events that the parent class
 * logs and reports.
 */
package com.dalvador.client.ui.fragment.userconsent;

import android.text.Spanned;

import app.interaction.InteractionEvent;

import com.dalvador.client.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeFragment extends AbstractUserConsentFragment {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeFragment.class);

    /**
     * Throws if called. The parent fragment never asks for a request code.
     */
    @Override
    protected Integer getRequestCode() {
        throw new AbstractMethodError();
    }

    @Override
    protected CharSequence getTitleText(){
        return getString(R.string.welcome);
    }

    /**
     * Narrows the return type to Spanned, which the parent's CharSequence signature allows; the
     * text is rendered from the resource's HTML by formatContent.
     */
    @Override
    protected Spanned getCallToActionText(){
        logger.info("getCallToActionPhrase START");
        Spanned callToActionPhrase = formatContent(getString(R.string.welcome_screen_call_to_action));
        logger.info(String.format("getCallToActionPhrase DONE, returning '%s'", callToActionPhrase));
        return callToActionPhrase;
    }

    @Override
    protected Spanned getContentText(){
        logger.info("getFragmentContent START");
        Spanned fragmentContent = formatContent(getString(R.string.welcome_screen_content));
        logger.info(String.format("getFragmentContent DONE, returning '%s'", fragmentContent));
        return fragmentContent;
    }

    @Override
    protected InteractionEvent getSawEvent() {
        return InteractionEvent.USER_SAW_WELCOME;
    }

    @Override
    protected InteractionEvent getOptedInEvent() {
        return InteractionEvent.USER_OPTED_INTO_WELCOME;
    }

    @Override
    protected InteractionEvent getOptedOutEvent() {
        return InteractionEvent.USER_OPTED_OUT_OF_WELCOME;
    }

    /**
     * Being non-null, this lets a No Thanks tap reach the listeners as OPT_OUT together with this
     * event.
     */
    @Override
    protected InteractionEvent getExitedEvent() {
        return InteractionEvent.USER_EXITED_AT_WELCOME;
    }
}
