/*
 * Fills the disclosure screen for the VPN feature: the title and the HTML-formatted body come from
 * string resources, consent is always asked for, and each of the four outcomes maps to its own VPN
 * interaction event.
 */
package com.dalvador.client.ui.fragment.prominentdisclosure;

import android.text.Spanned;

import app.interaction.InteractionEvent;

import com.dalvador.client.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProminentDisclosureVPNFragment extends AbstractProminentDisclosureFragment {
	private static final Logger logger = LoggerFactory.getLogger(ProminentDisclosureVPNFragment.class);
	
	protected CharSequence getTitleText(){
		logger.info("getFragmentTitle START");
		String title = getString(R.string.prominent_disclosure_title_vpn);
		logger.info(String.format("getFragmentTitle DONE, returning '%s'", title));
		return title;
	}

    /**
     * Runs the resource text through formatContent so its HTML markup is rendered, whereas the
     * title is returned as plain text.
     */
    protected CharSequence getContentText(){
		logger.info("getFragmentContent START");
		Spanned fragmentContent = formatContent(getString(R.string.prominent_disclosure_content_vpn));
		logger.info(String.format("getFragmentContent DONE, returning '%s'", fragmentContent));
		return fragmentContent;
	}

	/**
	 * True puts Sure and No Thanks on screen instead of OK, so the user is able to refuse.
	 */
	@Override
	protected boolean requiresUserConsent() {
		return true;
	}

	@Override
	protected InteractionEvent getSawEvent() {
		return InteractionEvent.USER_SAW_PROMINENT_DISCLOSURE_VPN;
	}

	@Override
	protected InteractionEvent getOptedInEvent() {
		return InteractionEvent.USER_OPTED_INTO_PROMINENT_DISCLOSURE_VPN;
	}

	@Override
	protected InteractionEvent getOptedOutEvent() {
		return InteractionEvent.USER_OPTED_OUT_OF_PROMINENT_DISCLOSURE_VPN;
	}

	@Override
	protected InteractionEvent getExitedEvent() {
		return InteractionEvent.USER_EXITED_AT_PROMINENT_DISCLOSURE_VPN;
	}
}
