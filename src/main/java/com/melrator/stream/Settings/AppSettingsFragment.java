/*
 * Shows app settings with a single hardware-acceleration checkbox. The checkbox starts from
 * AppPreferences, and each click writes its new state back.
 */
package com.melrator.stream.Settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;

public class AppSettingsFragment extends PreferenceFragment {
    CheckBoxPreference hwAccelPref;

    User user;

    Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already set context from the same host, so this only reassigns it.
        context = getActivity();

        addPreferencesFromResource(R.xml.preferences_app);

        user = AppPreferences.getUser();

        hwAccelPref = (CheckBoxPreference) this.findPreference("pref_hw_accel");

        hwAccelPref.setChecked(AppPreferences.isHwAcceleration());

        hwAccelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The preference toggles its checked state before calling the listener, so
                // isChecked already returns the value to store.
                AppPreferences.setHwAcceleration(hwAccelPref.isChecked());
                return false;
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This is the Context overload of onAttach, which stores the host for later use.
        this.context = activity;
    }
}
