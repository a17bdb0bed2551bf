/*
 * Drives MainActivity under Robolectric, with getMaxAmplitude returning whatever each test sets.
 * The tests cover the permission request and its answers, and the meter's text, band and bars as
 * the reading changes. They also cover starting and stopping MainService and SubService, the
 * menu's screens, and the one-time dialog shown for one manufacturer. Time passes only through
 * Clock.advance. Started services and activities are read back from the shadow application and
 * activity.
 */
package com.galmenia.noisesensor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startAnswersTheMicrophonePermission() {
        // setupActivity runs create, start and resume, and by the time it returns the permission
        // request has been recorded.
        MainActivity asked = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
        // The answer is delivered by hand, with request code 124 and a denial, as the system would
        // deliver it after the user refuses.
        asked.onRequestPermissionsResult(124, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("No permission was given to check noise level.",
                ((TextView) asked.findViewById(R.id.text_field)).getText().toString());

        // With the permission granted beforehand, a new activity shows the granted toast.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meterShowsLevelBandAndBarsUntilStopped() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView level = activity.findViewById(R.id.text_field);
        TextView band = activity.findViewById(R.id.text5);
        SoundLevelView bars = activity.findViewById(R.id.sound_level);

        // 1350 / 2700 = 0.5, and 35 × 0.5 gives the 17.50 dB expected below.
        Microphone.maxAmplitude = 1350; // 0.5
        activity.findViewById(R.id.button4).performClick();
        // Nothing is shown at 2.9 s; by 6.2 s the first reading has been displayed.
        Clock.advance(2900);
        assertEquals("", level.getText().toString());
        Clock.advance(3300);
        assertEquals("17.50 dB", level.getText().toString());
        assertEquals("Silence", band.getText().toString());
        assertEquals(0xFF006600, band.getCurrentTextColor());
        assertEquals(1, bars.level);

        // 11880 / 2700 = 4.4, and 35 × 4.4 = 154.00 dB, which falls in the top band.
        Microphone.maxAmplitude = 11880; // 4.4
        Clock.advance(3300);
        assertEquals("154.00 dB", level.getText().toString());
        assertEquals("Dangerous Noise", band.getText().toString());
        assertEquals(0xFFFF0000, band.getCurrentTextColor());
        // Eight of ten bars are lit and the threshold is 5, so bars 5 to 7 are drawn red.
        assertEquals(8, bars.level);
        assertEquals(5, bars.threshold);

        // After pause and stop, a reading of 0 would change the text if the meter were still
        // running, so the unchanged 154.00 dB shows that updates stopped.
        controller.pause().stop();
        Microphone.maxAmplitude = 0;
        Clock.advance(3300);
        assertEquals("154.00 dB", level.getText().toString());
    }

    @Test
    public void startButtonStartsMainServiceOnceAndDestroyStopsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        controller.get().findViewById(R.id.button1).performClick();
        assertEquals(MainService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Fakes MainService as running in ActivityManager, so the second click sees it and starts
        // nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.get().findViewById(R.id.button1).performClick();
        assertNull(shadowApp.getNextStartedService());

        controller.pause().stop().destroy();
        assertEquals(MainService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchStartsAndStopsSubService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each click toggles the switch: turning it on starts SubService, and turning it off stops
        // it.
        activity.findViewById(R.id.simpleswitch).performClick();
        assertEquals(SubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.simpleswitch).performClick();
        assertEquals(SubService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void menuOpensAboutAndApps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.apps);
        assertEquals(AppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void huaweiDialogOpensProtectedAppsOnce() {
        // Sets the manufacturer for the whole test, so the start-up dialog appears on the first
        // launch.
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click is handled through a posted message, so the looper is idled before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent protect = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.systemmanager.optimize.process.ProtectActivity", protect.getComponent().getClassName());
        // The positive answer is stored as true in the app's shared preferences, under the
        // protected-apps key.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.SHARED_PREF), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.PREF_IS_PROTECTED_APPS), false));

        // reset() clears the latest dialog, so the null below shows that the second launch, seeing
        // the stored flag, opened none.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
