/*
 * Runs RateMeMaybe through repeated launches on one host activity. The tests check when the dialog
 * appears and what each button stores and reports to the listener. They also check that the day
 * minimum, a missing Play Store and resetData each hold the prompt back. The preferences file
 * outlives every RateMeMaybe instance, so each launch() adds to the same counts.
 */
package com.galmenia.noisesensor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateMeMaybeTest {
    private Activity activity;
    private final StringBuilder choices = new StringBuilder();

    @Before
    public void setUp() {
        // AppsActivity only serves as the host; the prompt reads and writes its own preferences
        // file.
        activity = Robolectric.setupActivity(AppsActivity.class);
    }

    /** One launch with initial minimums of 3 launches and 0 days, next ones of 2 launches. */
    private AlertDialog launch(int initialDays, boolean withoutPlayStore) {
        // Cleared first, so the return value is null whenever this launch showed no dialog.
        ShadowDialog.reset();
        RateMeMaybe rmm = new RateMeMaybe(activity);
        rmm.setPromptMinimums(3, initialDays, 2, 0);
        rmm.setRunWithoutPlayStore(withoutPlayStore);
        rmm.setAdditionalListener(new RateMeMaybe.OnRMMUserChoiceListener() {
            public void handlePositive() { choices.append("positive "); }
            public void handleNegative() { choices.append("negative "); }
            public void handleNeutral() { choices.append("neutral "); }
        });
        rmm.setDialogTitle("Rate this app");
        rmm.setDialogMessage("Used %totalLaunchCount% times");
        rmm.setPositiveBtn("Yes");
        rmm.run();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog handles its button through the main looper, so the looper is idled before any
        // effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptsOnceMinimumsAreMetAndNotNowWaitsForTheNextOnes() {
        assertNull(launch(0, true));
        assertNull(launch(0, true));
        AlertDialog dialog = launch(0, true);
        assertEquals("Used 3 times", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, Dialog.BUTTON_NEUTRAL);
        // "Not now" reset the count, so this fourth launch counts 1 of the 2 needed; the fifth
        // launch is due.
        assertNull(launch(0, true));
        click(launch(0, true), Dialog.BUTTON_NEGATIVE);
        assertNull(launch(0, true));
        assertNull(launch(0, true));
        assertEquals("neutral negative ", choices.toString());
    }

    @Test
    public void yesOpensStorePageAndStopsAsking() {
        launch(0, true);
        launch(0, true);
        click(launch(0, true), Dialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.galmenia.noisesensor", store.getDataString());
        assertEquals("positive ", choices.toString());
        for (int i = 0; i < 3; i++) {
            assertNull(launch(0, true));
        }
    }

    @Test
    public void daysPlayStoreAndResetHoldThePromptBack() {
        for (int i = 0; i < 4; i++) {
            // A one-day initial minimum is never met within a test run. The shadow package manager
            // holds no Play Store, so launches without runWithoutPlayStore never prompt. Together,
            // none of these eight launches prompts, even though the count passes 3.
            assertNull(launch(1, true));
            assertNull(launch(0, false));
        }
        // Clearing the data means three fresh launches are needed again before the dialog shows.
        RateMeMaybe.resetData(activity);
        assertNull(launch(0, true));
        assertNull(launch(0, true));
        assertTrue(launch(0, true).isShowing());
    }
}
