/*
 * Walks the tour from the sign-in home. The take-a-tour button brings up TourFragment, whose
 * ViewPager holds four pages, and its two buttons lead to the sign-up and sign-in fragments. Every
 * step settles the main looper so fragment transactions have run before any lookup. find scans the
 * support fragment manager for the first fragment of a given class.
 */
package com.melrator.stream.Tour.Front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.melrator.stream.Login.Activity.AuthenticateDelegateActivity;
import com.melrator.stream.Login.Activity.SignInFragment;
import com.melrator.stream.Login.Activity.SocialSignUpFragment;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tour: the sign-in home's "take a tour", its four pages, and the buttons that lead on. */
@RunWith(RobolectricTestRunner.class)
public class TourTest extends AppTestBase {

    @Test
    public void tourPagesThroughFourPagesAndLeadsToSignUpAndSignIn() {
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class).setup().get();
        // Settling lets the first fragment attach, so the tour button exists before it is read.
        MainLooper.settle(100);
        View home = activity.findViewById(R.id.takeATourButton);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        MainLooper.settle(100);

        TourFragment tourFragment = (TourFragment) find(activity, TourFragment.class);
        View tour = tourFragment.getView();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        int[] texts = {R.string.tour_front_content_1, R.string.tour_front_content_2,
                R.string.tour_front_content_3, R.string.tour_front_content_4};
        assertEquals(texts.length, pager.getAdapter().getCount());
        // Each page is selected and then settled, so its fragment has been created before the
        // lookup by tag.
        for (int page = 0; page < texts.length; page++) {
            pager.setCurrentItem(page);
            MainLooper.settle(50);
            // "android:switcher:<pager id>:<position>" is the tag form FragmentPagerAdapter gives
            // its page fragments, which finds the fragment of the current page.
            View shown = tourFragment.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
            assertNotNull(shownText(shown, activity.getString(texts[page])));
        }
        tour.findViewById(R.id.signUpButton).performClick();
        MainLooper.settle(100);
        assertNotNull(find(activity, SocialSignUpFragment.class));
        // Back pops the sign-up fragment, so the same tour view is shown again and its sign-in
        // button can be reused.
        activity.onBackPressed();
        MainLooper.settle(100);
        tour.findViewById(R.id.signInButton).performClick();
        MainLooper.settle(100);
        assertNotNull(find(activity, SignInFragment.class));
    }

    private static Object find(AuthenticateDelegateActivity activity, Class<?> type) {
        // Returns the first match in the manager's list order, or null. Null entries in the list
        // fail isInstance and are skipped.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
