/*
 * Edits notification settings that live in two places. The stream and subscribe email and push
 * checkboxes mirror fields of the saved User and are sent to the server, while sound and vibrate
 * are local AppPreferences flags. onCreate loads the cached user, fills the checkboxes and wires
 * listeners. A click on any of the four server-backed boxes builds a User from all four states and
 * calls editUser. UserUpdateCallback then saves the returned user, refreshes the cached copy, and
 * clears the sound flag once both push types are off.
 */
package com.melrator.stream.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;

public class NotificationsPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    CheckBoxPreference pushStreamPref;
    CheckBoxPreference pushSubscribedPref;
    CheckBoxPreference emailStreamPref;
    CheckBoxPreference emailSubscribedPref;
    CheckBoxPreference pushVibratePref;
    CheckBoxPreference pushSoundPref;

    /**
     * Cached copy of the stored user. It is passed to editUser as the current state and replaced
     * after each successful update.
     */
    User user;

    Context context;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_notifications);

        user = AppPreferences.getUser();

        // Relies on context already being set, which holds because onAttach runs before onCreate.
        progressDialog = DialogHelper.createProgressDialog(this.context, "Saving settings");
        progressDialog.setCanceledOnTouchOutside(false);

        pushStreamPref = (CheckBoxPreference) this.findPreference("pref_push_stream");
        pushSubscribedPref = (CheckBoxPreference) this.findPreference("pref_push_subscribed");
        emailStreamPref = (CheckBoxPreference) this.findPreference("pref_email_stream");
        emailSubscribedPref = (CheckBoxPreference) this.findPreference("pref_email_subscribed");
        pushSoundPref = (CheckBoxPreference) this.findPreference("pref_push_sound");
        pushVibratePref = (CheckBoxPreference) this.findPreference("pref_push_vibrate");

        user = AppPreferences.getUser();

        pushStreamPref.setChecked(user.isStreamPushNotificationsEnabled());
        emailStreamPref.setChecked(user.getSendEmailNotifications());
        // The subscribe fields may be null on the stored user. In that case the checkbox keeps the
        // default from the XML.
        if(user.getSendEmailSubscribeNotifications() != null)
            emailSubscribedPref.setChecked(user.getSendEmailSubscribeNotifications());
        if(user.isSubscribePushNotificationsEnabled() != null)
            pushSubscribedPref.setChecked(user.isSubscribePushNotificationsEnabled());
        pushSoundPref.setChecked(AppPreferences.isPushSoundEnabled());
        pushVibratePref.setChecked(AppPreferences.isPushVibrateEnabled());

        // Only these four boxes trigger a server update. Sound and vibrate get their own listeners
        // below and never reach the server.
        pushStreamPref.setOnPreferenceClickListener(this);
        pushSubscribedPref.setOnPreferenceClickListener(this);
        emailStreamPref.setOnPreferenceClickListener(this);
        emailSubscribedPref.setOnPreferenceClickListener(this);

        pushSoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sound cannot be enabled while both push boxes are unchecked. For example, with
                // stream push and subscribed push both off, tapping sound reverts it to unchecked,
                // shows a toast and leaves the stored flag unchanged.
                if(!pushStreamPref.isChecked() && !pushSubscribedPref.isChecked()) {
                    pushSoundPref.setChecked(false);
                    Toast.makeText(context, "You must first turn push notifications on", Toast.LENGTH_LONG).show();
                }
                else {
                    // isChecked already reflects the toggle made by this click.
                    if(pushSoundPref.isChecked())
                        AppPreferences.setPushSoundEnabled(true);
                    else
                        AppPreferences.setPushSoundEnabled(false);
                }
                return false;
            }
        });

        pushVibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(pushVibratePref.isChecked())
                    AppPreferences.setPushVibrateEnabled(true);
                else
                    AppPreferences.setPushVibrateEnabled(false);
                return false;
            }
        });
    }

    /**
     * Builds a new User carrying only the four notification fields read from the checkboxes. Its
     * other fields are not set here.
     */
    private User collectUser() {
        User user = new User();

        boolean sendEmailNotifications = emailStreamPref.isChecked();
        boolean sendPushNotifications = pushStreamPref.isChecked();
        boolean sendSubscribeEmailNotifications = emailSubscribedPref.isChecked();
        boolean sendSubscribePushNotifications = pushSubscribedPref.isChecked();

        user.setSendEmailNotifications(sendEmailNotifications);
        user.setStreamPushNotificationsEnabled(sendPushNotifications);
        user.setSendEmailSubscribeNotifications(sendSubscribeEmailNotifications);
        user.setSubscribePushNotificationsEnabled(sendSubscribePushNotifications);

        return user;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every click sends all four values, not just the clicked one. Tapping the
        // email-subscribed box, for example, also sends the current state of the other three.
        User updatedUser = collectUser();

        try {
            UserApi userService = new UserApiImpl();
            // The result arrives through UserUpdateCallback. Only an ApiException thrown by this
            // call itself is handled here, by showing an error dialog.
            userService.editUser(updatedUser, user, context, new UserUpdateCallback());
        } catch (ApiException apiException) {
            AlertDialog.Builder error = DialogHelper.createAlertDialog(context, "Error",
                    "An error occurring contacting stream-api.", new DismissClickListener());
            error.show();
        }
        // Returns false so the default handling continues. The checkbox has already toggled before
        // this listener runs.
        return false;
    }

    /**
     * An inner class, so it can reach the fragment's user, context and pushSoundPref fields when
     * the response arrives.
     */
    private class UserUpdateCallback implements ValueConsumer<ApiBase> {
        @Override
        public void accept(ApiBase response) {
            UserUpdateResponse userResponse;
            try {
                // castOrThrow either yields a UserUpdateResponse or throws an ApiException whose
                // message is logged and shown. On failure the method returns early, so the saved
                // user and the cached field stay unchanged.
                userResponse = AuthResponseFactory.castOrThrow(response, UserUpdateResponse.class);
            } catch (ApiException apiException) {
                Log.e(LogLevel.ERROR.toString(), apiException.getMessage());
                AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(context, "Error", apiException.getMessage(), new DismissClickListener());
                successDialog.show();
                return;
            }

            // Saves first and then reloads, so the cached field holds the user as stored in
            // AppPreferences.
            AppPreferences.saveUser(userResponse.getUser());
            user = AppPreferences.getUser();

            // Push sound makes no sense once both push notification types are off
            if(userResponse.getUser().isStreamPushNotificationsEnabled() != null &&
                    userResponse.getUser().isSubscribePushNotificationsEnabled() != null &&
                    !userResponse.getUser().isStreamPushNotificationsEnabled() &&
                    !userResponse.getUser().isSubscribePushNotificationsEnabled()) {
                // Both values must be non-null and false to reach this point. If stream push is
                // false and subscribe push is null, sound stays on. The flag and the checkbox are
                // cleared together so they stay in step.
                if(pushSoundPref.isChecked()) {
                    AppPreferences.setPushSoundEnabled(false);
                    pushSoundPref.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an AppCompatActivity.
        this.context = (AppCompatActivity) activity;
    }
}
