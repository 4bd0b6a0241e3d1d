/*
 * Builds and shows an alert whose send button opens BugReportActivity and whose not-now button
 * cancels the dialog.
 */
package com.norrazo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norrazo.R;
import com.norrazo.activities.BugReportActivity;

/**
 * Asks the user for feedback after a successful connection; it leads to the bug report screen.
 */
public class FeedbackDialog {
    /**
     * The dialog is built on this activity, and the send button starts the report screen from it,
     * so the activity must still be alive when the button is pressed.
     */
    private final Activity activity;

    public FeedbackDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.feedback_msg)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(activity, BugReportActivity.class));
                    }
                })
                .setNegativeButton(R.string.feedback_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
