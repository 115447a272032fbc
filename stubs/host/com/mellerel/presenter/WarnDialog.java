/*
 * Stand-in for the aggregator host's notice dialog: shows its message with one button.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class WarnDialog extends DialogFragment {
    private Activity activity;
    private String message;

    public WarnDialog() {
    }

    public WarnDialog(Activity activity, boolean isOpen, String message) {
        this.activity = activity;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity != null ? activity : getActivity())
                .setMessage(message)
                .setPositiveButton("确定", null)
                .create();
    }
}
