package com.melrator.stream.Login.validation;

import android.util.Patterns;
import android.widget.EditText;

public class EmailValidator {

    private EditText emailField;

    public EmailValidator(EditText emailEditText) {
        this.emailField = emailEditText;
    }

    /**
     * Returns true when the field holds a well-formed email address; otherwise sets an error on the
     * field and returns false.
     */
    public boolean validate() {
        boolean valid = false;

        if (this.emailField.getText() != null) {
            String email = this.emailField.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                this.emailField.setError("Please enter a valid email address.");
            } else {
                this.emailField.setError(null);
                valid = true;
            }
        }

        return valid;
    }
}
