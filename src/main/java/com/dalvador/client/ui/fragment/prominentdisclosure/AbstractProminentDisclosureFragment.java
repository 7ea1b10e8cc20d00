/*
 * Shows a disclosure screen with a title, an HTML-formatted body and either a Sure/No Thanks pair
 * or a single OK button, and turns the tap into an outcome. Subclasses supply the texts, whether
 * consent is needed and the interaction events; the saw, opt-in and opt-out getters may return
 * null to skip their log entry. The view is inflated once in onCreateView and refilled by initView
 * on create, on every start and whenever the fragment is shown again. Opting in enables and starts
 * the manager's starting core feature, while opting out hands OPT_OUT and the exit event to the
 * hosting activity.
 */
package com.dalvador.client.ui.fragment.prominentdisclosure;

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
import com.dalvador.client.ui.fragment.userconsent.UserConsentFragmentListener;
import com.dalvador.client.ui.mainactivity.coreappfeature.AbstractCoreAppFeature;
import com.dalvador.client.ui.mainactivity.coreappfeature.CoreAppFeatureManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProminentDisclosureFragment extends BaseFragment {
	private static final Logger logger = LoggerFactory.getLogger(AbstractProminentDisclosureFragment.class);
	
    /**
     * Set by onCreateView; initView and the button helpers read it, so none of them may run before
     * the view has been inflated.
     */
    private View rootView;

	protected abstract boolean requiresUserConsent();
	protected abstract CharSequence getTitleText();
	protected abstract CharSequence getContentText();
	protected abstract InteractionEvent getSawEvent();
	protected abstract InteractionEvent getOptedInEvent();
	protected abstract InteractionEvent getOptedOutEvent();
	protected abstract InteractionEvent getExitedEvent();

	/**
	 * Runs on create, on start and on unhide; because setText and setOnClickListener replace what
	 * an earlier call set, repeating it refreshes the screen rather than stacking listeners.
	 */
	private void initView() {
		logger.info("initView BEGIN");
		TextView callToActionView = rootView.findViewById(R.id.call_to_action_id);
		TextView labelView = rootView.findViewById(R.id.label_id);
		labelView.setText(getTitleText());
		callToActionView.setText(getContentText());
		setButtonVisibility();
		createButtonListeners();
		logger.info("initView END");
	}

	/**
	 * Shared by Sure and OK. Logs the opt-in event if there is one, then enables the manager's
	 * starting core feature and only after that asks the same manager to start it; the feature is
	 * looked up afresh on each tap.
	 */
	private void handleOptedInClick(){
		logger.info("handleOptedInClick START");
		InteractionEvent optedInEvent = getOptedInEvent();
		if(optedInEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(optedInEvent, "");
		}
		CoreAppFeatureManager coreAppFeatureManager = CoreAppFeatureManager.getInstance();
		AbstractCoreAppFeature coreAppFeature = coreAppFeatureManager.getStartingCoreAppFeature();
		coreAppFeature.enable();
		logger.info(String.format("handleOptedInClick starting code app feature '%s'", coreAppFeature.getName()));
		coreAppFeatureManager.startCoreAppFeature(coreAppFeature);
		logger.info("handleOptedInClick END");
	}

	/**
	 * Starts no feature. The outcome goes straight to the hosting activity, not through a listener
	 * set, and the exit event is passed as returned, null included.
	 */
	private void handleOptedOutClick() {
		logger.info("handleOptedOutClick START");
		InteractionEvent optedOutEvent = getOptedOutEvent();
		if(optedOutEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(optedOutEvent, "");
		}
		logger.info("handleOptedOutClick, will show exit dialog");
		getBaseActivity().onUserConsentResult(UserConsentFragmentListener.UserConsentResult.OPT_OUT, getExitedEvent());
		logger.info("handleOptedOutClick END");
	}

	/**
	 * Sure and OK end in the same opt-in path and differ only in their log line, so which one the
	 * user sees is decided by setButtonVisibility alone.
	 */
	private void onSureButtonClick(View v) {
		logger.info("sureButton.onClick");
		handleOptedInClick();
	}

	private void onOkButtonClick(View v) {
		logger.info("okButton.onClick");
		handleOptedInClick();
	}

	private void onNoThanksButtonClick(View v) {
		logger.info("noThanksButton.onClick");
		handleOptedOutClick();
	}



	/**
	 * Parses the text as HTML through HtmlConverter; String.valueOf turns a null argument into the
	 * text "null" instead of throwing.
	 */
	protected Spanned formatContent(CharSequence content){
		logger.info("getFragmentContent START");
		Spanned fragmentContent = HtmlConverter.fromHtml(String.valueOf(content), 48, 16);
		logger.info(String.format("getFragmentContent DONE, returning '%s'", fragmentContent));
		return fragmentContent;
	}

	/**
	 * With consent required the user gets a real choice, Sure or No Thanks; otherwise only OK
	 * shows, and it still runs the opt-in path, so the feature starts whichever way the screen is
	 * set up once a button is tapped. GONE rather than INVISIBLE also frees the hidden buttons'
	 * space.
	 */
	protected void setButtonVisibility(){
		logger.info("setButtonVisibility BEGIN");
		Button sureButton = rootView.findViewById(R.id.sure_button_id);
		Button noThanksButton = rootView.findViewById(R.id.no_thanks_button_id);
		Button okButton = rootView.findViewById(R.id.ok_button_id);
		
		if(requiresUserConsent()) {
			logger.info("setButtonVisibility sees the feature does require user consent, showing No Thanks and Sure buttons");
			sureButton.setVisibility(View.VISIBLE);
			noThanksButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
		} else {
			logger.info("setButtonVisibility sees the feature does NOT require user consent, showing only OK button");
			sureButton.setVisibility(View.GONE);
			noThanksButton.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
		}

		logger.info("setButtonVisibility END");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.info("onCreateView BEGIN");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_prominent_diclosure, container, false);
        initView();
    	logger.info("onCreateView END");
		return rootView;
    }
	

	@Override
	public void onHiddenChanged(boolean hidden) {
		logger.info("onHiddenChanged START");
		super.onHiddenChanged(hidden);
		if (!hidden) {
			initView();
		}
		logger.info("onHiddenChanged END");
	}

	@Override
    public void onPause() {
		logger.info("onPause START");
		super.onPause();
		logger.info("onPause END");
	}

    /**
     * The saw event is logged on every resume, so coming back to this screen logs it again.
     */
    @Override
    public void onResume() {
    	logger.info("onResume START");
		super.onResume();
		InteractionEvent sawEvent = getSawEvent();
		if(sawEvent != null) {
			SavvyConnectApplication.getUserInteractionEventManager().logEvent(sawEvent, "");
		}
		logger.info("onResume END");
    }

	@Override
    public void onStart() {
		logger.info("onStart START");
		super.onStart();
		initView();
		logger.info("onStart END");
    }
    
    /**
     * Binds all three buttons whatever their visibility; GONE buttons cannot be tapped, so only
     * the visible set decides the outcome.
     */
    protected void createButtonListeners() {
    	logger.info("createButtonListeners BEGIN");
		Button sureButton = rootView.findViewById(R.id.sure_button_id);
		Button noThanksButton = rootView.findViewById(R.id.no_thanks_button_id);
		Button okButton = rootView.findViewById(R.id.ok_button_id);
		sureButton.setOnClickListener(this::onSureButtonClick);
		okButton.setOnClickListener(this::onOkButtonClick);
		noThanksButton.setOnClickListener(this::onNoThanksButtonClick);
		logger.info("createButtonListeners END");
	}
}
