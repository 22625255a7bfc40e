/*
 * Drives the About screen, opened from the main drawer, through its three entries and checks each
 * one. It reuses PrefsActivityTest's static helpers to open the activity and to tap rows by
 * preference key. After each sub-screen, a back press returns to the About list before the next
 * row is tapped.
 */
package com.melrator.stream.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's About screen: version, open-source licences, FAQ and terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends AppTestBase {

    @Test
    public void aboutShowsVersionLicencesFaqAndTerms() {
        AboutActivity about = PrefsActivityTest.openFromDrawer(R.id.nav_about, AboutActivity.class);
        View screen = about.getWindow().getDecorView();
        assertEquals("About Stream", about.getSupportActionBar().getTitle());
        assertNotNull(shownText(screen, "Build version"));
        assertNotNull(shownText(screen, "1.0"));

        PrefsActivityTest.click(about, "open_source_licenses");
        assertEquals("Open Source Libraries", about.getSupportActionBar().getTitle());
        ExpandableListView licences = (ExpandableListView) about.findViewById(R.id.license_list_view);
        assertTrue(licences.isShown());
        assertNotNull(shownText(licences, "android-crop\nhttps://github.com/jlane/android-crop"));
        // Tapping group 0 expands the first library. The settle lets the expansion lay out, so
        // child view 1 is the licence text under that group's header.
        licences.performItemClick(licences.getChildAt(0), 0, 0);
        MainLooper.settle(100);
        String text = ((TextView) licences.getChildAt(1)).getText().toString();
        assertTrue(text, text.startsWith("Copyright (c) 2015 Casey Morgan") && text.contains("MIT License"));
        // Back has to bring the About title back, which shows the licence list was a state inside
        // the same activity and not a new one.
        about.onBackPressed();
        assertEquals("About Stream", about.getSupportActionBar().getTitle());

        PrefsActivityTest.click(about, "faq");
        assertNotNull(shownText(screen, about.getString(R.string.faq_content)));
        about.onBackPressed();

        PrefsActivityTest.click(about, "terms_of_service");
        // The terms row opens no screen in the app. It starts an ACTION_VIEW intent, read here
        // from the shadow's queue of started activities.
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://company.example/terms-of-service/", terms.getDataString());
    }
}
