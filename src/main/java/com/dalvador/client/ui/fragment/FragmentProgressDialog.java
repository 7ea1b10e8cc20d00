/*
 * Builds, without showing, an indeterminate spinner progress dialog with a custom loader drawable,
 * the given title and message, and one negative button labelled with the cancel string that calls
 * the supplied listener.
 */
package com.dalvador.client.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.dalvador.client.R;

public class FragmentProgressDialog
{
    public static ProgressDialog createProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener clickListener)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.savvyconnect_loader));
        // Because back presses and outside touches are ignored, the negative button is the user's
        // only way to dismiss the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), clickListener);
        return progressDialog;
    }

}
