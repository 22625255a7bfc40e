/*
 * Hosts one of two settings screens, chosen by the integer "SCREEN" extra. The same value picks
 * the toolbar title and the fragment that replaces pref_container. The fragment transaction is not
 * added to the back stack, and back runs the default handling and then finishes the activity.
 */
package com.melrator.stream.Settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melrator.stream.R;

/**
 * Wrapper class that loads the notification settings screen when the "SCREEN" extra is 0,
 * otherwise the app settings screen.
 */
public class PrefsActivity extends AppCompatActivity {

    protected android.app.FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        // getExtras returns null when the starting intent carries no extras, so callers must put
        // SCREEN. getInt returns 0 for a missing key, so a bundle without SCREEN opens the
        // notification screen.
        Bundle b = getIntent().getExtras();
        int screen = b.getInt("SCREEN");
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.pref_toolbar);
        if(toolbar != null) {
            this.setSupportActionBar(toolbar);
            // The title is set only when the toolbar is found.
            if(screen == 0)
                this.getSupportActionBar().setTitle(getString(R.string.title_notification_settings));
            else
                this.getSupportActionBar().setTitle(getString(R.string.title_app_settings));

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getSupportActionBar().setElevation(com.melrator.stream.Utils.FormatUtils.dpToPx(8.0F, this));
        }
        this.getSupportActionBar().setHomeButtonEnabled(true);

        // Reads the same extra again, so the fragment always matches the title chosen above.
        if(b.getInt("SCREEN") == 0) {
            final NotificationsPreferencesFragment prefsNotificationsFragment = new NotificationsPreferencesFragment();
            fragmentManager = this.getFragmentManager();
            // No back stack entry is recorded, so back does not remove the fragment first and
            // instead leaves the activity.
            fragmentManager.beginTransaction().replace(R.id.pref_container, prefsNotificationsFragment).commit();
        } else {
            final AppSettingsFragment appSettingsFragment = new AppSettingsFragment();
            fragmentManager = this.getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.pref_container, appSettingsFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_prefs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls super and bypasses this class's override. With no back stack entry, the
                // default handling finishes the activity on its own.
                super.onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity even when the default handling only pops a back stack entry.
        finish();
    }
}
