/*
 * Dialog button listener that dismisses the dialog for any button, ignoring which one was pressed.
 */
package com.melrator.stream.callback2;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
