/*
 * Hosts the about screen. It inflates the shared preferences layout and installs the toolbar as
 * the action bar with an up arrow. It then puts an AboutPreferencesFragment into pref_container
 * through the framework FragmentManager and records that transaction on the back stack. The up
 * arrow and the back key both go to the default back handling.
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
 * Wrapper class that just loads the {@link AboutPreferencesFragment}.
 */
public class AboutActivity extends AppCompatActivity  {

    /**
     * This is the framework android.app manager, not the support one, because
     * AboutPreferencesFragment is a framework PreferenceFragment.
     */
    protected android.app.FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.pref_toolbar);
        if(toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Action bar elevation is only applied from Lollipop on. The 8dp value is converted to
        // pixels for this display.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getSupportActionBar().setElevation(com.melrator.stream.Utils.FormatUtils.dpToPx(8.0F, this));
        }
        this.getSupportActionBar().setHomeButtonEnabled(true);

        final AboutPreferencesFragment aboutPreferencesFragment = new AboutPreferencesFragment();
        fragmentManager = this.getFragmentManager();
        // Because the transaction is on the back stack, the first back press undoes it before any
        // later press can finish the activity.
        fragmentManager.beginTransaction().replace(R.id.pref_container, aboutPreferencesFragment)
                .addToBackStack("AboutPreferencesFragment").commit();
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
                // The up arrow does exactly what the back key does, since this class's
                // onBackPressed only calls super.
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
    }
}
