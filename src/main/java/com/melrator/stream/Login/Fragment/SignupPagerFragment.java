/*
 * Inflates the sign-up page, keeps its username, email and password fields, and turns their text
 * into a User on request. getUser needs onCreateView to have run first, because only onCreateView
 * assigns the fields it reads.
 */
package com.melrator.stream.Login.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;

/**
 * Sign-up page of the dialog's pager. It only collects the credentials; the dialog hands them to
 * AuthenticateDelegateActivity, which validates and submits them.
 */
public class SignupPagerFragment extends TrackingFragment {

    /**
     * Null until onCreateView runs, and reassigned each time the view is recreated.
     */
    EditText usernameEditText;

    EditText emailEditText;

    EditText passwordEditText;

    public static SignupPagerFragment newInstance() {
        return new SignupPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager_signup, container, false);
        usernameEditText = (EditText) rootView.findViewById(R.id.signup_username_edit_text);
        emailEditText = (EditText) rootView.findViewById(R.id.signup_email_edit_text);
        passwordEditText = (EditText) rootView.findViewById(R.id.signup_password_edit_text);
        return rootView;
    }

    /**
     * Returns null, marking the empty fields, until all three fields are filled in.
     */
    public User getUser() {
        boolean complete = true;
        // Checks every field instead of stopping at the first empty one, so all gaps are flagged
        // at once: with email and password empty, both get the error and null is returned.
        for (EditText field : new EditText[]{usernameEditText, emailEditText, passwordEditText}) {
            // TextUtils.isEmpty counts null or zero-length text as empty, so a field holding only
            // spaces passes.
            if (TextUtils.isEmpty(field.getText())) {
                field.setError("Required");
                complete = false;
            }
        }
        if (!complete) {
            return null;
        }

        User user = new User();
        // The text is copied as typed, without trimming.
        user.setUsername(usernameEditText.getText().toString());
        user.setEmail(emailEditText.getText().toString());
        user.setPassword(passwordEditText.getText().toString());
        return user;
    }
}
