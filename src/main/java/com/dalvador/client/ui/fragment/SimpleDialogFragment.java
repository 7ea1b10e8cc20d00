/*
 * Wraps an AlertDialog in a DialogFragment with a title, an HTML-rendered message and up to three
 * buttons, and reports which button was pressed to a receiver the caller supplies. newInstance
 * stores each setting in the arguments bundle, and onCreateDialog reads that bundle back to build
 * the dialog. The receiver is kept only in a field. A button click passes the request code, a
 * SimpleDialogFragmentResult value and the arguments bundle to that receiver. The dialog cannot be
 * dismissed except through its buttons.
 */
package com.dalvador.client.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvador.client.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDialogFragment extends DialogFragment
{
    private static final Logger logger = LoggerFactory.getLogger(SimpleDialogFragment.class);

    /**
     * Callback for a button press. requestCode is the one given to newInstance, resultCode is one
     * of the SimpleDialogFragmentResult values, and data is the fragment's arguments bundle.
     */
    public interface SimpleDialogFragmentResultReceiver
    {
        void onResult(final int requestCode, final int resultCode, final Bundle data);
    }

    /**
     * Receives response from dialog fragment. Not kept when the system recreates the dialog, which
     * then reports nothing.
     */
    private SimpleDialogFragmentResultReceiver resultReceiver;

    /** Handles the positive button click */
    private void onPositiveClicked(final int requestCode, final DialogInterface dialog, final int id)
    {
        // Each click handler passes the whole arguments bundle, so the receiver also sees the
        // title, message, button ids and any extras. With no receiver, a click only closes the
        // dialog.
        Bundle extras = getArguments();
        if (resultReceiver != null)
            resultReceiver.onResult(requestCode, SimpleDialogFragmentResult.POSITIVE.getValue(), extras);
    }

    /** Handles the negative button click */
    private void onNegativeClicked(final int requestCode, final DialogInterface dialog, final int id)
    {
        Bundle extras = getArguments();
        if (resultReceiver != null)
            resultReceiver.onResult(requestCode, SimpleDialogFragmentResult.NEGATIVE.getValue(), extras);
    }

    /** Handles the neutral button click */
    private void onNeutralClicked(final int requestCode, final DialogInterface dialog, final int id)
    {
        Bundle extras = getArguments();
        if (resultReceiver != null)
            resultReceiver.onResult(requestCode, SimpleDialogFragmentResult.NEUTRAL.getValue(), extras);
    }

    /** Creates a new instance using the supplied parameters */
    public static SimpleDialogFragment newInstance(final int requestCode,
                                                   final String titleString,
                                                   final String messageString,
                                                   final int positiveButton,
                                                   final int negativeButton,
                                                   final int neutralButton,
                                                   final SimpleDialogFragmentResultReceiver resultReceiver)
    {
        SimpleDialogFragment frag = new SimpleDialogFragment();
        // Because the dialog is not cancelable, back presses and outside touches do not close it,
        // and only a button press ends it.
        frag.setCancelable(false);

        Bundle args = new Bundle();

        // A null title or message is stored as empty text. The button arguments are string
        // resource ids. A value of -1 for the negative or neutral button leaves that button out,
        // while the positive button is always shown.
        args.putString("title", (titleString != null)? titleString : "");
        args.putInt("requestCode", requestCode);
        args.putString("message", (messageString != null)? messageString : "");
        args.putInt("positiveButton", positiveButton);
        args.putInt("negativeButton", negativeButton);
        args.putInt("neutralButton", neutralButton);
        frag.setArguments(args);

        frag.resultReceiver = resultReceiver;

        return frag;
    }

    /** create instance based on ok cancel dialog type */
    public static SimpleDialogFragment newOkCancelInstance(final int requestCode,
                                                           final String titleString,
                                                           final String messageString,
                                                           final SimpleDialogFragmentResultReceiver resultReceiver)
    {
        // Passing -1 for the neutral button leaves only OK and Cancel.
        return newInstance(requestCode, titleString, messageString, android.R.string.ok, android.R.string.cancel, -1, resultReceiver);
    }

    /** creates instance based on ok dialog type */
    public static SimpleDialogFragment newOkInstance(final int requestCode,
                                                         final String titleString,
                                                         final String messageString,
                                                         final SimpleDialogFragmentResultReceiver resultReceiver)
    {
        // Passing -1 for both the negative and neutral buttons leaves a single OK button.
        return newInstance(requestCode, titleString, messageString, android.R.string.ok, -1, -1, resultReceiver);
    }

    /** creates instance based on yes/no dialog type */
    public static SimpleDialogFragment newYesNoInstance(final int requestCode,
                                                        final String titleString,
                                                        final String messageString,
                                                        final SimpleDialogFragmentResultReceiver resultReceiver)
    {
        // Gives Yes and No buttons with no neutral button.
        return newInstance(requestCode, titleString, messageString, R.string.yes_label, R.string.no_label, -1, resultReceiver);
    }

    /** creates instance based on yes/no dialog type with bundled extras */
    public static SimpleDialogFragment newInstanceWithExtras(final int requestCode,
                                                             final String titleString,
                                                             final String message,
                                                             final SimpleDialogFragmentResultReceiver resultReceiver,
                                                             final Bundle extras)
    {
        // Extras are merged into the bundle from getArguments(), which every click handler passes to the
        // receiver. Keys equal to the dialog's own, such as title or message, replace those
        // values.
        SimpleDialogFragment newInstance = newInstance(requestCode, titleString, message, R.string.yes_label, R.string.no_label, -1, resultReceiver);

        if(extras != null)
        {
            newInstance.getArguments().putAll(extras);
        }
        return newInstance;
    }

    /** Shows the dialog by adding it to the given manager under the given tag */
    @Override
    public void show(final FragmentManager manager, final String tag)
    {
        try
        {
            // commit() throws IllegalStateException once the manager has saved its state. In that
            // case the dialog is simply not shown and the receiver is never called.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        }
        catch (IllegalStateException e)
        {
            // ignored so that showing the dialog does not crash
            logger.info("Ignoring IllegalStateException while showing dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Every setting is read from the arguments bundle rather than from fields, so a recreated
        // dialog is built with the same settings.
        Bundle args = getArguments();
        final int requestCode = args.getInt("requestCode");
        final String title = ((args.getString("title") != null)? args.getString("title") : "");
        final String message = ((args.getString("message") != null)? args.getString("message") : "");
        final int positiveButton = args.getInt("positiveButton");
        final int negativeButton = args.getInt("negativeButton");
        final int neutralButton = args.getInt("neutralButton");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title is plain text, but the message goes through Html.fromHtml, so angle brackets
        // or ampersands in it are parsed as markup.
        builder.setTitle(title);

        // the two-argument fromHtml() is available from API 24
        builder.setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                           ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                           : Html.fromHtml(message));

        builder.setPositiveButton(positiveButton, (dialog, which) -> onPositiveClicked(requestCode, dialog, which));

        // Only the negative and neutral buttons check for the -1 value that means no button.
        if (negativeButton != -1)
        {
            builder.setNegativeButton(negativeButton, (dialog, which) -> onNegativeClicked(requestCode, dialog, which));
        }

        if (neutralButton != -1)
        {
            builder.setNeutralButton(neutralButton,
                                     (dialog, which) -> onNeutralClicked(requestCode, dialog, which));
        }

        return builder.create();
    }
}
