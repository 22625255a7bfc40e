/*
 * Shows a plain alert with an OK button; the null listener means a tap only closes the dialog.
 */
package com.melrator.stream.Event;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melrator.stream.R;

/**
 * Tells the user that they are checked in at an event.
 */
public class EventDialogFragment extends DialogFragment {

    public static EventDialogFragment newInstance() {
        return new EventDialogFragment();
    }

    /**
     * No arguments are read, so rebuilding after recreation gives the same dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_dialog_title)
                .setMessage(R.string.event_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
