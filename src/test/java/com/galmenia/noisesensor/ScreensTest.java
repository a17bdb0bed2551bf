/*
 * Checks both secondary screens the same way: the title, the up arrow, the intent fired by the
 * link view, and that up finishes the activity.
 */
package com.galmenia.noisesensor;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void assertScreen(AppCompatActivity activity, String title, int link, String address) {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(title, bar.getTitle());
        // Tests only that one flag bit, since other display options may also be set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.findViewById(link).performClick();
        // The next started activity is the intent fired by the click, and its data string must
        // equal the given address exactly.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(address, view.getDataString());

        // Called directly, the same way a press on the up arrow reaches the activity.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsIconsAndOpensBlog() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertScreen(about, "About", R.id.wordpressicon, "https://maker-blog.example");
    }

    @Test
    public void appsEntryOpensStorePage() {
        AppsActivity apps = Robolectric.setupActivity(AppsActivity.class);
        assertScreen(apps, "Apps", R.id.app_entry, "market://details?id=com.galmenia.noisesensor");
    }
}
