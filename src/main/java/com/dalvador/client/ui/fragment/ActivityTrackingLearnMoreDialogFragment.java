/*
 * Shows a one-button alert dialog with a fixed title and message; it takes no input and reports
 * nothing back.
 */
package com.dalvador.client.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvador.client.R;

/**
 * Tells what activity tracking records.
 */
public class ActivityTrackingLearnMoreDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no click listener, so tapping it only dismisses the dialog through
        // AlertDialog's default behaviour.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.activity_tracking_learn_more_title)
                .setMessage(R.string.activity_tracking_learn_more_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
