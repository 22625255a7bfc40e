/*
 * Validates a username typed into an EditText in two stages: a local character check, then a
 * server request whose HTTP status becomes an error on the field. checkUsername runs the character
 * check and, if it passes, starts the request with an AvailabilityCallback. The callback later
 * sets or clears the error on the same field, using the stored Context for error dialogs.
 */
package com.melrator.stream.Login.validation;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.TextValidator;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;

import java.net.HttpURLConnection;

public class UsernameValidator extends TextValidator {

    private EditText usernameField;
    private Context context;

    public UsernameValidator(EditText editText, Context context) {
        super(editText);

        this.context = context;
        this.usernameField = editText;

    }

    @Override
    public void checkUsername(EditText editText, String userName) {

        //Only letters, numbers and underscores are allowed
        if (!editText.getText().toString().matches("[a-zA-Z0-9_]*")) {
            editText.setError("Invalid characters");
        } else {
            // Check if the username is available
            try {
                UserApi userService = new UserApiImpl();
                userService.removeUser(userName, this.context, new AvailabilityCallback());
            } catch (ApiException ae) {
                // When the request cannot be started, the error is logged and shown in a dialog,
                // and the field's error is left unchanged.
                Log.e("error", "error", ae);
                DialogHelper.createAlertDialog(this.context, "Error", "An error occurred checking user name availability", new DismissClickListener());
            }

        }
    }

    private class AvailabilityCallback implements ValueConsumer<Integer> {

        @Override
        public void accept(Integer sct) {
            boolean availableUserName = false;
            // sct is unboxed for these comparisons, so it must not be null. A 404 marks the name
            // as free and a 200 as taken. Any other status shows a dialog and also leaves
            // availableUserName false, so the field then reads "Not available".
            if (sct == HttpURLConnection.HTTP_NOT_FOUND) {
                // Available
                availableUserName = true;
            } else if (sct == HttpURLConnection.HTTP_OK) {
                // Not available
                availableUserName = false;
            } else {
                //Show an error on trying to check the username
                DialogHelper.createAlertDialog(context, "Error", "An error occurred checking user name availability", new DismissClickListener());
            }

            if (availableUserName) {
                usernameField.setError(null);
            } else {
                usernameField.setError("Not available");
            }
        }
    }
}
