package com.melrator.stream.GoPro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melrator.stream.R;

/**
 * Shown when a GoPro is found on the Wi-Fi. A compatible camera is offered GoPro streaming, which
 * opens GoProActivity; an older one is told to update its firmware.
 */
public class GoProDialogFragment extends DialogFragment {

    public static GoProDialogFragment newInstance(boolean compatible) {
        GoProDialogFragment fragment = new GoProDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("compatible", compatible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean compatible = getArguments().getBoolean("compatible", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gopro_detected_title);
        if (compatible) {
            builder.setMessage(R.string.gopro_detected_message);
            builder.setPositiveButton(R.string.gopro_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), GoProActivity.class));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setMessage(R.string.gopro_incompatible_message);
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
