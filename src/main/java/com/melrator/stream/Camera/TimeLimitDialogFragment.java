package com.melrator.stream.Camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melrator.stream.R;

/**
 * Asked once a stream has run for two hours. Keeping the stream sets continueStreaming; with no
 * answer within a minute the stream is marked timedOut, and the next timer tick ends it with
 * reason 8. The dialog cannot be cancelled.
 */
public class TimeLimitDialogFragment extends DialogFragment {

    private static final long ANSWER_TIME_MS = 60000L;

    private final Handler timeoutHandler = new Handler();
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            CaptureBackend host = (CaptureBackend) getActivity();
            if (host != null) {
                host.setContinueStreaming(false);
                host.timedOut = true;
            }
            dismissAllowingStateLoss();
        }
    };

    public static TimeLimitDialogFragment newInstance() {
        return new TimeLimitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        timeoutHandler.postDelayed(timeoutRunnable, ANSWER_TIME_MS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.time_limit_title)
                .setMessage(R.string.time_limit_message)
                .setPositiveButton(R.string.time_limit_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        ((CaptureBackend) getActivity()).setContinueStreaming(true);
                    }
                })
                .create();
    }

    @Override
    public void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }
}
