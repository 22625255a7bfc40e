/*
 * Builds the about screen from preferences XML and routes clicks on its entries. onCreate looks up
 * four preferences by key and registers the fragment as the click listener for each.
 * onPreferenceClick then dispatches on the key: the license and FAQ entries add a support-library
 * fragment over pref_container, and terms of service opens a view intent. onAttach captures the
 * host activity, which supplies the action bar for the title and the support fragment manager.
 */
package com.melrator.stream.Settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.melrator.stream.Profile.FAQFragment;
import com.melrator.stream.R;

public class AboutPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Set in onAttach, which runs before onCreate and onResume, so it is non-null wherever it is
     * used here.
     */
    AppCompatActivity activity;

    Preference buildVersionPref;
    Preference openSourceLicensesPref;
    Preference faqPref;
    Preference termsOfServicePref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key looked up below must exist in this XML, otherwise findPreference returns null
        // and the listener registration throws.
        addPreferencesFromResource(R.xml.preferences_about);

        buildVersionPref = this.findPreference("build_version");
        openSourceLicensesPref = this.findPreference("open_source_licenses");
        faqPref = this.findPreference("faq");
        termsOfServicePref = this.findPreference("terms_of_service");

        buildVersionPref.setOnPreferenceClickListener(this);
        openSourceLicensesPref.setOnPreferenceClickListener(this);
        faqPref.setOnPreferenceClickListener(this);
        termsOfServicePref.setOnPreferenceClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.title_about_stream));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A key with no matching branch, such as build_version, falls through and has no effect
        // beyond the default preference handling.
        String key = preference.getKey();
        if(key.equals("open_source_licenses")) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // add rather than replace keeps this list underneath, and the back stack entry lets
            // back remove the license screen again.
            fragmentManager.beginTransaction().add(R.id.pref_container, LicenseFragment.newInstance()).addToBackStack("LicenseFragment").commit();
        } else if(key.equals("faq")) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.pref_container, FAQFragment.newInstance()).addToBackStack("FAQFragment").commit();
        } else if(key.equals("terms_of_service")) {
            // If no installed app handles the view intent, startActivity throws
            // ActivityNotFoundException.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms-of-service/"));
            startActivity(browserIntent);
        }
        // Returning false leaves the click unconsumed, so the framework continues its default
        // handling for the preference.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
    }

}
