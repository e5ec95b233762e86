/*
 * Shows and hides a single shared progress dialog held in a static field. The dialog cannot be
 * cancelled by the user, so every call to showIndefiniteProgress needs a matching hideProgress.
 */
package com.ixlebex.idolinkz.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One app-wide indeterminate progress dialog.
 */
public class Progress {

    private static ProgressDialog progressDialog;

    public static void showIndefiniteProgress(Context context) {
        // Closes any dialog already open first, so two back-to-back calls leave one dialog and not
        // a stacked pair.
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
    }

    public static void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so a second hideProgress call does
            // nothing.
            progressDialog = null;
        }
    }
}
