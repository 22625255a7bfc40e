/*
 * Checks a password field and its retype field, setting or clearing an error on each EditText;
 * validate returns true only when the password has at least six characters and the retype text
 * matches it exactly.
 */
package com.melrator.stream.Login.validation;

import android.widget.EditText;

public class PasswordValidator {

    private EditText passwordField;
    private EditText retypeField;

    public PasswordValidator(EditText passwordEditText, EditText retypePasswordEditText) {
        this.passwordField = passwordEditText;
        this.retypeField = retypePasswordEditText;
    }

    public boolean validate() {
        boolean valid = false;

        //Retrieve the values of the fields
        if (this.passwordField.getText() != null) {
            String password = this.passwordField.getText().toString();
            // The retype field is checked only after the length rule passes, so a short password
            // leaves any earlier error on the retype field as it was.
            if (password.length() < 6) {
                this.passwordField.setError("Password must be at least 6 characters.");
            } else {
                this.passwordField.setError(null);

                if (this.retypeField.getText() != null) {
                    // Check if the Retyped Password matches the Password entered previously
                    String rePassword = this.retypeField.getText().toString();
                    if (!rePassword.equals(password)) {
                        this.retypeField.setError("Password does not match.");
                    } else {
                        this.retypeField.setError(null);
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }
}
