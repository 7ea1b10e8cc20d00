/*
 * Shows a two-button alert dialog and hands the tapped button to the listener given at
 * construction, so the caller decides what allowing or denying does.
 */
package com.dalvador.client.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvador.client.R;

/**
 * Asks the user to allow activity tracking before the accessibility settings open; the answer goes
 * to the listener.
 */
public class AccessibilityServicesPermissionDialogFragment extends DialogFragment {

    public interface EnableActivityTrackingListener {
        void onAllowClick();

        void onDenyClick();
    }

    private final EnableActivityTrackingListener listener;

    /**
     * The listener must be non-null, because each button's lambda calls it without a check.
     */
    public AccessibilityServicesPermissionDialogFragment(EnableActivityTrackingListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each button calls its listener method once per tap. Dismissing the dialog with back or
        // an outside tap calls neither method, so the caller hears nothing in that case.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.accessibility_dialog_title)
                .setMessage(R.string.accessibility_dialog_message)
                .setPositiveButton(R.string.allow, (dialog, which) -> listener.onAllowClick())
                .setNegativeButton(R.string.deny, (dialog, which) -> listener.onDenyClick())
                .create();
    }
}
