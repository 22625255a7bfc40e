package com.melrator.stream.GoPro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melrator.stream.R;

/**
 * Shown when a GoPro is found on the Wi-Fi. A compatible camera is offered GoPro streaming, which
 * opens GoProActivity; an older one is told to update its firmware. The dialog shows its own view,
 * so isVisible() tells MainActivity whether it is up when the camera goes away.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean compatible = getArguments().getBoolean("compatible", true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_gopro_dialog, container, false);
        TextView message = (TextView) view.findViewById(R.id.message);
        Button close = (Button) view.findViewById(R.id.closeButton);
        Button open = (Button) view.findViewById(R.id.gopro_open);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (compatible) {
            message.setText(R.string.gopro_detected_message);
            close.setText(android.R.string.cancel);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    startActivity(new Intent(getActivity(), GoProActivity.class));
                }
            });
        } else {
            message.setText(R.string.gopro_incompatible_message);
            close.setText(android.R.string.ok);
            open.setVisibility(View.GONE);
        }
        return view;
    }
}
