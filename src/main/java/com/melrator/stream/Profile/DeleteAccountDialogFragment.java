/*
 * Builds an alert dialog whose confirm button starts the delete request; cancel only closes it.
 * deleteAccount is static and works only through the Context it is handed, so its callbacks never
 * touch the fragment. Its subscription is not stored, so nothing cancels the request when the
 * dialog closes. A progress dialog covers the request and is hidden on both outcomes.
 */
package com.melrator.stream.Profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.CacheCleaner;
import com.melrator.stream.Utils.DialogHelper;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Asks the session user to confirm deleting the account. Once the server deletes it, the stored
 * session and cache are cleared and the main screen restarts with ACCOUNT_DELETED, which tells the
 * user.
 */
public class DeleteAccountDialogFragment extends DialogFragment {

    public static DeleteAccountDialogFragment newInstance() {
        return new DeleteAccountDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(R.string.delete_account_message);
        builder.setPositiveButton(R.string.delete_account_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getActivity() is read at the moment the button is pressed, while the dialog is
                // still attached, and becomes the context for the progress dialog, toasts and
                // restart.
                deleteAccount(getActivity());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private static void deleteAccount(final Context context) {
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(context, "Deleting account");
        progressDialog.show();
        // The account deleted is always the stored session user's, read from AppPreferences, not
        // anything passed to this dialog.
        ServiceClient.getInstance().getUserService()
                .deleteUser(StreamApiCallbacks.getAuthorizationHeader(), AppPreferences.getUser().getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCallback<SuccessModel>() {
                    @Override
                    public void onSuccess(SuccessModel successModel) {
                        DialogHelper.hideProgressDialog(progressDialog);
                        if (successModel.isSuccess()) {
                            // Stored data is cleared only after the server confirms, so a failed
                            // or refused delete keeps the user signed in with the cache intact.
                            AppPreferences.clearAllPreferences(context);
                            CacheCleaner.clearCache(context);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("ACCOUNT_DELETED", true);
                            // CLEAR_TASK only takes effect together with NEW_TASK. Together they
                            // finish every existing activity in the task, so back can't return to
                            // screens of the deleted account.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } else {
                            // success false leaves preferences and cache untouched and only tells
                            // the user.
                            Toast.makeText(context, "Account could not be deleted", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The progress dialog is hidden before the toast, so a network failure
                        // never leaves it on screen.
                        DialogHelper.hideProgressDialog(progressDialog);
                        Toast.makeText(context, "Connection error occurred.", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
