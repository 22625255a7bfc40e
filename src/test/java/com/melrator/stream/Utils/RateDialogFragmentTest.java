/*
 * Covers when MainActivity shows RateDialogFragment on resume and which screen each answer leads
 * to. The tests set AppPreferences flags directly, then build a fresh MainActivity whose resume
 * applies the rule. prompt reads the dialog back by its class-name tag. The cases checked are:
 * nothing while signed out; nothing without a chat interaction; with one, either days in a row or
 * a streamer interaction plus five likes; and never again once the shown flag is set.
 */
package com.melrator.stream.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Profile.FAQFragment;
import com.melrator.stream.Profile.SendSuggestionFragment;
import com.melrator.stream.Profile.SupportLoveFragment;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rate prompt GooglePlusActivity (MainActivity) shows on resume when the rule says so. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Test
    public void promptShownAfterConsecutiveDaysLeadsToEachAnswersScreen() {
        server.addUser("rate_user", "secret", 0);
        signIn("rate_user", "secret");
        AppPreferences.setChatInteractionAchieved(true);
        int[] answers = {R.id.love, R.id.confused, R.id.dislike};
        Class<?>[] screens = {SupportLoveFragment.class, FAQFragment.class, SendSuggestionFragment.class};
        for (int i = 0; i < answers.length; i++) {
            // The shown flag is cleared each round, because once it is set no prompt is offered
            // again.
            AppPreferences.setRateDialogShown(false, RuntimeEnvironment.getApplication());
            // An open recorded a day back, followed by the activity opening now, supplies the
            // days-in-a-row condition.
            AppPreferences.recordAppOpened(System.currentTimeMillis() - DAY_MS);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            RateDialogFragment prompt = prompt(main);
            assertNotNull("the prompt is shown", prompt);
            prompt.getDialog().findViewById(answers[i]).performClick();
            // Runs pending transactions so the chosen answer's screen is already in the container
            // before the checks.
            main.getSupportFragmentManager().executePendingTransactions();

            assertNull(prompt(main));
            Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i], top.getClass());
            assertTrue(top.getView().isShown());
        }
    }

    @Test
    public void promptRule() {
        server.addUser("rule_user", "secret", 0);
        long yesterday = System.currentTimeMillis() - DAY_MS;

        // Signed out: never shown.
        AppPreferences.setChatInteractionAchieved(true);
        AppPreferences.recordAppOpened(yesterday);
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // Signed in, days in a row but no chat yet: not shown.
        signIn("rule_user", "secret");
        AppPreferences.setChatInteractionAchieved(false);
        AppPreferences.recordAppOpened(yesterday);
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // Chat and a streamer interaction with four likes: not yet; the fifth like: shown, once.
        AppPreferences.setChatInteractionAchieved(true);
        // Days in a row is cleared after the earlier opens, so only the streamer-and-likes path
        // can trigger the prompt.
        AppPreferences.setSimultaneousDaysAchieved(false);
        AppPreferences.setStreamerInteractionAchieved(true);
        for (int i = 0; i < 4; i++) {
            AppPreferences.incrementLikesTriggerCount();
        }
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));
        AppPreferences.incrementLikesTriggerCount();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RateDialogFragment prompt = prompt(controller.get());
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.close).performClick();
        // Pause and resume re-run the check. Closing has already set the shown flag, so no second
        // prompt appears.
        controller.pause().resume();
        assertNull(prompt(controller.get()));
        assertTrue(AppPreferences.isRateDialogShown(controller.get()));
    }

    @Test
    public void consecutiveDaysCountAcrossTheNewYear() {
        RuntimeEnvironment.getApplication();
        AppPreferences.recordAppOpened(at(2025, Calendar.DECEMBER, 30, 22));
        AppPreferences.recordAppOpened(at(2025, Calendar.DECEMBER, 30, 23));
        assertFalse("same day", AppPreferences.isSimultaneousDaysAchieved());
        // An open two days after the first does not count. The next two opens, on the last day of
        // one year and the first of the next, do count, so the day comparison has to work across
        // the year boundary.
        AppPreferences.recordAppOpened(at(2026, Calendar.JANUARY, 1, 10));
        assertFalse("two days later", AppPreferences.isSimultaneousDaysAchieved());
        AppPreferences.recordAppOpened(at(2025, Calendar.DECEMBER, 31, 20));
        AppPreferences.recordAppOpened(at(2026, Calendar.JANUARY, 1, 8));
        assertTrue("Jan 1 after Dec 31", AppPreferences.isSimultaneousDaysAchieved());
    }

    private static long at(int year, int month, int day, int hour) {
        // Calendar.set with five fields leaves seconds and milliseconds at their current values,
        // so only the hour and minute are exact.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private static RateDialogFragment prompt(MainActivity main) {
        RateDialogFragment prompt = (RateDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(RateDialogFragment.class.getName());
        // A fragment that exists but has no dialog, or whose dialog is hidden, counts as not
        // shown.
        return prompt != null && prompt.getDialog() != null && prompt.getDialog().isShowing() ? prompt : null;
    }
}
