/*
 * Runs the sign-in screen and the chain of device activation steps that follows it. Send saves the
 * chosen execution environment, locks the form and starts the first of five steps. Each step calls
 * back onStepFinished, which either runs the next step in list order or, after the last, tells the
 * activity the device is activated. Progress, progress text and error messages flow through
 * LiveData fields observed against the view lifecycle, so all UI updates happen in the observers.
 * Email, password and flags for trips to the sign-up and forgot-password screens live in static
 * fields, so restoreFormFields can refill or clear the form when the fragment comes back.
 */
package com.dalvador.client.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.fragment.activationstep.AbstractActivationStep;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepAccessibilityConfig;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepAppFeaturePermissions;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepHibernationConfig;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepListener;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepLogIn;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepVPNConnectionConfig;
import com.dalvador.client.ui.fragment.webview.ForgotPasswordFragment;
import com.dalvador.client.ui.fragment.webview.SignUpFragment;

import activation.ActivateDeviceListener;
import activation.ActivateDeviceTask;

import app.environment.ExecutionEnvironments;
import app.text.ClickableLinks;
import app.text.HtmlConverter;
import app.device.RotatingSpinner;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that handles user's credentials.
 */
public class RegisterFragment extends BaseFragment implements SimpleDialogFragment.SimpleDialogFragmentResultReceiver, ActivationStepListener {
	private static final Logger logger = LoggerFactory.getLogger(RegisterFragment.class);

	/**
	 * Static, so these outlive the fragment instance while the sign-up or forgot-password fragment
	 * is shown, and restoreFormFields reads them on return. Both flags are cleared after each
	 * restore.
	 */
	private static boolean forgotPasswordRequested = false;
	private static boolean signUpRequested = false;
	private static String savedEmail = "";
	private static String savedPassword = "";

	//region Member variables
	private View rootView;

	/**
	 * List order is run order. onStepFinished finds the next step with indexOf, and
	 * advanceProgress divides 100 by twice the list size.
	 */
	private final List<AbstractActivationStep> activationSteps = new ArrayList<>();

	private RotatingSpinner activationLoader;
	private final MutableLiveData<String> statusMessage = new MutableLiveData<>(); // When set to an error message, it is shown in a dialog
	private final MutableLiveData<Integer> progress = new MutableLiveData<>(0); // Progress data uses a LiveData
	private final MutableLiveData<String> progressText = new MutableLiveData<>();
	//endregion

	//region OnCreateView (Android Activity lifecycle callback)
	/**
	 * Create the View for this Fragment.  Also register listeners on UI elements towards the end.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters here. The observers and button bindings need rootView, and
		// restoreFormFields runs inside bindButtons, so the form is filled before onResume refills
		// it. The loader gets getActivityContext, which is the activity's application context, or
		// null if the fragment is detached.
		logger.info("onCreateView");
		rootView = inflater.inflate(R.layout.activity_luth_register_fragment, container, false);

		// Show HTML content of content text view (has embedded anchor tags)
		TextView contentTextView = rootView.findViewById(R.id.sign_in_screen_content_id);
		contentTextView.setText(formatHtml(contentTextView.getText()));
		TextView signUpTextView = rootView.findViewById(R.id.sign_up_text);
		signUpTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Clicking the link tagged signup in this text opens the sign-up fragment through
		// onSignUpClicked.
		ClickableLinks.setLinkClickListener(signUpTextView, "signup", v -> onSignUpTextClicked(v));

		// Forgot password has an HTML link too
		TextView forgotPassword = rootView.findViewById(R.id.forgot_password_text);
		forgotPassword.setText(formatHtml(forgotPassword.getText()));

		observeLiveData();
		bindButtons();

		// Register rotating spinner for activation
		ImageView loaderIcon = rootView.findViewById(R.id.spinning_sc_icon);
		activationLoader = new RotatingSpinner(getActivityContext(), loaderIcon, true);

		// Add activation steps
		buildActivationSteps();

		return rootView;
	}

	private void observeLiveData() {
		observeLoginError();
		observeProgress();
		observeProgressText();
	}

	private synchronized void observeLoginError()
	{
		statusMessage.observe(getViewLifecycleOwner(), errMsg -> showLoginError(errMsg));
	}

	private void showLoginError(String errMsg)
	{
		// Setting null right after showing the dialog makes the observer run again with null,
		// which this check ignores. It also keeps an observer on a re-created view from showing
		// the same error twice.
		if (errMsg != null && !errMsg.isEmpty())
		{
			showDialog(getString(R.string.savvyconnect_login_failed), errMsg);
			statusMessage.setValue(null);
		}
	}

	private void observeProgress() {
		progress.observe(getViewLifecycleOwner(), integer -> updateProgressBar(integer));
	}

	private void updateProgressBar(Integer progressValue) {
		ProgressBar progressBar = requireView().findViewById(R.id.progressBar);
		// 0 is both the initial LiveData value and the value set by resetProgress, so it hides the
		// bar rather than showing an empty one.
		if (progressValue == 0) {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setProgress(progressValue);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void observeProgressText() {
		progressText.observe(getViewLifecycleOwner(), obsValue -> updateProgressText(obsValue));
	}

	private void updateProgressText(String message) {
		TextView textView = rootView.findViewById(R.id.progress_bar_text_id);
		// Null, as set by resetProgress, hides the text; an empty string would leave it visible.
		if (message == null) {
			textView.setText("");
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}
	}

	private synchronized void advanceProgress(String stepMessage) {
		// Each step advances progress twice, once when it starts and once when it succeeds. With
		// the five steps built here, numSteps is 10 and each advance adds 100 / 10 = 10, reaching
		// 100 after the last success. A count that does not divide 100 leaves the total short:
		// three steps give 16 per advance and 96 in all.
		final int numSteps = activationSteps.size()*2;
		final int percentComplete = 100 / numSteps;
		Integer currentProgress = progress.getValue();
		progress.setValue(currentProgress + percentComplete);
		progressText.setValue(stepMessage);
	}

	private synchronized void resetProgress() {
		progress.setValue(0);
		progressText.setValue(null);
	}
	//endregion

	//region UI operations
	private void bindButtons() {
		// Restores the saved email and password first, then wires Send and forgot-password, then
		// fills the environment spinner.
		restoreFormFields();

		Button executeActivation = rootView.findViewById(R.id.send_button);
		if (executeActivation != null) {
			executeActivation.setOnClickListener(v -> onSendClicked(v));
		}

		TextView txt_forgotpassword = rootView.findViewById(R.id.forgot_password_text);
		if (txt_forgotpassword != null) {
			txt_forgotpassword.setOnClickListener(v -> onForgotPasswordClicked(v));
		}

		setupExecutionEnvironmentSpinner();
	}

	private void setupExecutionEnvironmentSpinner() {
		Spinner spinner = rootView.findViewById(R.id.execution_environments_spinner);
		TextView spinnerLabel = rootView.findViewById(R.id.execution_environment_label);
		ExecutionEnvironments executionEnvironments = SavvyConnectApplication.getExecutionEnvironmentManager();
		List<String> targetNames = executionEnvironments.getEnvironmentNamesOfActiveType();
		String desiredName = executionEnvironments.getActiveEnvironmentName();

		// The spinner and its label appear only when the active type has more than one
		// environment. With one or none they are hidden, and saveExecutionEnvironment then leaves
		// the active environment unchanged.
		if (targetNames != null && targetNames.size() > 1) {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivityContext(), R.layout.drawer_list_item, targetNames);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (spinner != null) {
				spinner.setAdapter(spinnerArrayAdapter);
			}
			// getPosition gives -1 when the active name is not in the list; the spinner then keeps
			// its default first selection.
			int desiredPosition = spinnerArrayAdapter.getPosition(desiredName);
			if (desiredPosition != -1 && spinner != null) {
				spinner.setSelection(desiredPosition);
			}
		} else {
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}
			if (spinnerLabel != null) {
				spinnerLabel.setVisibility(View.GONE);
			}
		}
	}

	private void restoreFormFields() {
		EditText password = rootView.findViewById(R.id.password);
		EditText emailAddress = rootView.findViewById(R.id.email_address);

		// A sign-up trip wipes both saved values. Returning from forgot-password keeps the email
		// but empties the password and focuses that field; otherwise focus goes to the email
		// field.
		if (signUpRequested) {
			savedEmail = "";
			savedPassword = "";
		}

		EditText focusField = emailAddress;
		if (forgotPasswordRequested) {
			// Returning from forgot password: clear the password and focus it
			savedPassword = "";
			focusField = password;
		}

		if (password != null) {
			password.setText(savedPassword);
		}

		if (emailAddress != null) {
			emailAddress.setText(savedEmail);
		}

		if (focusField != null) { focusField.requestFocus(); }

		// Clear request flags
		forgotPasswordRequested = false;
		// With both flags cleared, any later restore, such as the one onResume runs, just refills
		// the saved values.
		signUpRequested = false;
	}

	private void buildActivationSteps() {
		// Cleared first because onCreateView runs again for each new view. Duplicate steps would
		// throw off both the size-based progress math and indexOf.
		activationSteps.clear();
		activationSteps.add(new ActivationStepLogIn(this, this));
		activationSteps.add(new ActivationStepAppFeaturePermissions(this));
		activationSteps.add(new ActivationStepVPNConnectionConfig(this));
		activationSteps.add(new ActivationStepAccessibilityConfig(this));
		activationSteps.add(new ActivationStepHibernationConfig(this));
	}

	/**
	 * The environment is saved before the first step, so activation uses the selection. The form
	 * is re-enabled only in onResult, after the user answers the error dialog.
	 */
	private void onSendClicked(View v) {
		saveExecutionEnvironment();

		setActivationInProgress(true);
		AbstractActivationStep firstStep = activationSteps.get(0);
		advanceProgress(firstStep.getProgressMessage());
		firstStep.execute(this.getBaseActivity());
	}

	private void onForgotPasswordClicked(View v) {
		// Set before leaving, so restoreFormFields empties the password when this fragment
		// returns.
		forgotPasswordRequested = true;
		saveExecutionEnvironment();
		ForgotPasswordFragment fragment = new ForgotPasswordFragment();
		this.getBaseActivity().addFragment(fragment);
	}

	private void saveExecutionEnvironment() {
		Spinner spinner = rootView.findViewById(R.id.execution_environments_spinner);
		// A hidden spinner means there is no choice to save.
		if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
			String environmentName = (String) spinner.getSelectedItem();
			logger.info(String.format("setExecutionEnvironment sees executionEnvironment '%s'", environmentName));
			SavvyConnectApplication.getExecutionEnvironmentManager().setActiveEnvironmentName(SavvyConnectApplication.getAppContext(), environmentName);
		}
		else {
			logger.info("setExecutionEnvironment aborting, spinner is not visible");
		}
	}
  //endregion

	//region Utility functions

	private void showDialog(String title, String message) {
		// The dialog's button result comes back to onResult on this fragment. Nothing is shown
		// when the fragment has no activity.
		SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newOkInstance(Activity.RESULT_FIRST_USER, title, message, this);
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			simpleDialogFragment.show(activity.getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Shows or hides the spinning icon, and locks or unlocks the email, password and Send views.
	 * The loader is started only when inProgress is true; on false the icon is simply hidden.
	 * requireView needs the view to exist.
	 */
	private void setActivationInProgress(boolean inProgress) {
		logger.info(String.format("isActivationStatusInProgress observer sees activate is%S in progress", inProgress ? "" : " NOT"));
		View statusView = requireView();
		ImageView spinningICon = statusView.findViewById(R.id.spinning_sc_icon);
		if (spinningICon != null) {
			spinningICon.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		}
		if (inProgress) {
			activationLoader.start();
		}
		TextView emailTextView = statusView.findViewById(R.id.email_address);
		if (emailTextView != null) {
			emailTextView.setEnabled(!inProgress);
		}
		TextView passwordView = statusView.findViewById(R.id.password);
		if (passwordView != null) {
			passwordView.setEnabled(!inProgress);
		}
		Button sendButton = statusView.findViewById(R.id.send_button);
		if (sendButton != null) {
			sendButton.setEnabled(!inProgress);
		}
		logger.info("isActivationStatusInProgress observer DONE");
	}

	//endregion

	//region External callbacks

	/***
	 * Opens the sign up page.  Saved credentials are cleared when returning to this fragment.
	 */
	public void onSignUpClicked() {
		signUpRequested = true;
		// The environment picked so far is saved as well, as it is before Send or forgot-password.
		saveExecutionEnvironment();
		SignUpFragment fragment = new SignUpFragment();
		this.getBaseActivity().addFragment(fragment);
	}

	/**
	 * Validates the entered credentials and starts device activation with them.
	 * @param listener Listener that receives the activation result
	 */
	public void requestDeviceActivation(ActivateDeviceListener listener) {
		logger.info("requestDeviceActivation");
		TextView emailView = rootView.findViewById(R.id.email_address);
		// Only the email is remembered here, in savedEmail; onPause saves the password. Both
		// values are trimmed and the email is checked first. An empty email with any password
		// reports please_provide_email_address, and a non-empty email with an empty password
		// reports please_provide_password.
		String password = null;
		String email;
		if (emailView != null) {
			email = emailView.getText().toString().trim();
			savedEmail = email;
		} else {
			email = null;
		}
		TextView passwordView = rootView.findViewById(R.id.password);
		if (passwordView != null) {
			password = passwordView.getText().toString().trim();
		}
		// -1 means the credentials passed validation
		int errorResId;
		if (email != null && !email.isEmpty()) {
			if (password != null && !password.isEmpty()) {
				errorResId = -1;
			} else {
				errorResId = R.string.please_provide_password;
			}
		} else {
			errorResId = R.string.please_provide_email_address;
		}
		if (errorResId != -1) {
			// Validation failures reach the listener at once through a failure bundle from
			// ActivateDeviceTask, without starting the task.
			listener.onActivationResult(ActivateDeviceTask.createFailureBundle(errorResId));
		} else {
			new ActivateDeviceTask(email, password, listener, false).execute(new Void[0]);
		}
	}
	//endregion

	//region onPause and onResume - Android Activity Lifecycle callbacks

	/***
	 * Method is called when fragment has been paused.  Saves the entered credentials.
	 */
	@Override
	public void onPause() {
		// Captures the untrimmed field text before super.onPause, so restoreFormFields can refill
		// it when the fragment resumes or is re-created.
		logger.info("onPause");
		EditText passwordField = rootView.findViewById(R.id.password);
		if (passwordField != null) {
			savedPassword = passwordField.getText().toString();
		}
		EditText emailField = rootView.findViewById(R.id.email_address);
		if (emailField != null) {
			savedEmail = emailField.getText().toString();
		}

		super.onPause();
	}

	/***
	 * Method is called when fragment has been resumed, ready to run.
	 */
	@Override
	public void onResume() {
		logger.info("onResume");
		// Refills the form before BaseFragment reports the resume.
		restoreFormFields();
		super.onResume();
	}

	//endregion OnPause/OnResume Android callbacks

	//region SimpleDialogFragmentResultReceiver interface method

	/**
	 * Handler for when the user taps on a button of the simple dialog.
	 * @param requestCode Request code (not used)
	 * @param resultButton Flag indicating which button was tapped
	 * @param args Bundle of string data (not used)
	 */
	@Override
	public void onResult(int requestCode, int resultButton, Bundle args) {
		logger.info(String.format(" Received result '%s' from simple data fragment", resultButton));
		// Any button re-enables the form, because the only dialog this fragment shows is the error
		// dialog raised after a failed step.
		setActivationInProgress(false);
	}

	//endregion onResult callback

  @Override
  public void onStepFinished(AbstractActivationStep completedStep, String errorMessage) {
		// Called by each step when it is done. An error ends the chain: progress returns to 0, and
		// the message posted to statusMessage is shown in a dialog by its observer. On success the
		// bar advances for the finished step and again for the next one before that step runs;
		// after step 2 of 5 it moves from 30 to 50.
		if (errorMessage != null) {
			resetProgress();
			statusMessage.setValue(errorMessage);
		}
		else {
			advanceProgress(completedStep.getSuccessMessage());
			int currentStepIndex = activationSteps.indexOf(completedStep);
			int nextStepIndex = currentStepIndex + 1;

			// Do we have another step to execute?
			if (nextStepIndex >= activationSteps.size()) {
				// After the last step, at index 4, nextStepIndex is 5, which equals the size, so
				// the activity is told that activation is done.
				notifyActivationComplete();
			} else {
				AbstractActivationStep nextStep = activationSteps.get(nextStepIndex);
				advanceProgress(nextStep.getProgressMessage());
				nextStep.execute(this.getBaseActivity());
			}
		}
  }

	private void notifyActivationComplete() {
		logger.info("notifyDeviceActivationComplete START");
		getBaseActivity().onDeviceActivated();
		logger.info("notifyDeviceActivationComplete DONE");
	}

	private Spanned formatHtml(CharSequence source) {
		return HtmlConverter.fromHtml(String.valueOf(source), 48, 16);
	}

	private void onSignUpTextClicked(View view_) {
		onSignUpClicked();
	}
}
