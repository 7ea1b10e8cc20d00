/*
 * Shows a welcome-style consent screen and reports the user's Sure or No Thanks choice to every
 * registered listener. Subclasses supply the title, the optional content and call-to-action texts,
 * the request code and the interaction events. The view is filled on create and whenever the
 * fragment is shown again, not on start. Listeners live in one static set shared by every instance
 * of every subclass, so a registration outlives any single fragment and stays until removeListener
 * is called.
 */
package com.dalvador.client.ui.fragment.userconsent;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.interaction.InteractionEvent;
import app.text.HtmlConverter;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.fragment.BaseFragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserConsentFragment extends BaseFragment {
	private static final Logger logger = LoggerFactory.getLogger(AbstractUserConsentFragment.class);

    private View rootView;

	protected abstract CharSequence getTitleText();
	protected abstract CharSequence getCallToActionText();
	protected abstract CharSequence getContentText();
	protected abstract Integer getRequestCode();
	protected abstract InteractionEvent getExitedEvent();
	protected abstract InteractionEvent getSawEvent();
	protected abstract InteractionEvent getOptedInEvent();
	protected abstract InteractionEvent getOptedOutEvent();


	/**
	 * A null content or call-to-action keeps whatever text the layout already holds. Each getter
	 * runs twice, once for the null test and once for the text, so a subclass that builds its text
	 * does that work twice.
	 */
	private void initView() {
		((TextView) rootView.findViewById(R.id.welcome_label_id)).setText(getTitleText());
		TextView welcomeScreenContentView = rootView.findViewById(R.id.welcome_screen_content_id);
		if (getContentText() != null) {
			welcomeScreenContentView.setText(getContentText());
		}

		TextView welcomeScreenCallToActionView = rootView.findViewById(R.id.welcome_screen_call_to_action_id);
		if (getCallToActionText() != null) {
			welcomeScreenCallToActionView.setText(getCallToActionText());
		}

		bindButtons();
	}

	/**
	 * A synchronized wrapper over a HashSet: adding the same listener twice keeps a single entry,
	 * and the set keeps every listener reachable until it is removed.
	 */
	private static final Set<UserConsentFragmentListener> listeners = Collections.synchronizedSet(new HashSet<UserConsentFragmentListener>());

	private void onSureButtonClick(View v) {
		logger.info("sureButton.onClick");
		handleOptedIn();
	}


	private void onNoThanksButtonClick(View v) {
		logger.info("noThanksButton.onClick");
		handleOptedOut();
	}

	/**
	 * The opt-in result carries no event, so listeners receive null as the second argument.
	 */
	protected void handleOptedIn(){
		InteractionEvent optedInEvent = getOptedInEvent();
		if(optedInEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(optedInEvent, "");
		}
		notifyListeners(UserConsentFragmentListener.UserConsentResult.OPT_IN, null);
	}

	/**
	 * OPT_OUT reaches listeners only when the subclass has an exit event; with a null one the
	 * opt-out event is still logged but no listener hears of the refusal.
	 */
	protected void handleOptedOut(){
		InteractionEvent optedOutEvent = getOptedOutEvent();
		if(optedOutEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(optedOutEvent, "");
		}
		if(getExitedEvent() != null) {
			notifyListeners(UserConsentFragmentListener.UserConsentResult.OPT_OUT, getExitedEvent());
		}

	}
	
	/**
	 * Iterating holds the set's own lock, which a synchronized wrapper requires during traversal;
	 * add and remove from other threads wait until every listener has been called.
	 */
	private void notifyListeners(UserConsentFragmentListener.UserConsentResult result, InteractionEvent interactionEvent ) {
		synchronized (listeners) {
			for(UserConsentFragmentListener listener : listeners) {
				listener.onUserConsentResult(result, interactionEvent);
			}
		}		
	}

	protected Spanned formatContent(CharSequence content){
		logger.info("getFragmentContent START");
		Spanned fragmentContent = HtmlConverter.fromHtml(String.valueOf(content), 48, 16);
		logger.info(String.format("getFragmentContent DONE, returning '%s'", fragmentContent));
		return fragmentContent;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.info("onCreateView");
        rootView = inflater.inflate(R.layout.activity_welcome, container, false);
        initView();
		return rootView;
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			initView();
		}
	}

	@Override
    public void onPause() {
    	logger.info("onPause");
		super.onPause();
	}

    @Override
    public void onResume() {
    	logger.info("onResume");
		super.onResume();
		InteractionEvent sawEvent = getSawEvent();
		if(sawEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(sawEvent, "");
		}
    }

	/**
	 * Unlike onHiddenChanged this does not refill the view, so the texts are set only on create
	 * and on unhide.
	 */
	@Override
    public void onStart() {
    	super.onStart();
    }
	
	/**
	 * The null checks let a layout that lacks one of the buttons still bind the other.
	 */
	protected void bindButtons() {
		Button sureButton = rootView.findViewById(R.id.sure_button_id);
		Button noThanksButton = rootView.findViewById(R.id.no_thanks_button_id);
		if (sureButton != null) {
			sureButton.setOnClickListener(this::onSureButtonClick);
		}
		if (noThanksButton != null) {
			noThanksButton.setOnClickListener(this::onNoThanksButtonClick);
		}

	}

	public static void addListener(UserConsentFragmentListener l) {
		listeners.add(l);
	}

	public static void removeListener(UserConsentFragmentListener l) {
		listeners.remove(l);
	}
}
