/*
 * Starts SubService with a fixed reading and moves the fake clock forward. The tests check when it
 * vibrates and when it starts the white-noise player. They also check that a second start keeps
 * one background looper and that destroy releases the player. Vibration is read as the shadow
 * vibrator's last duration.
 */
package com.galmenia.noisesensor;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's System.currentTimeMillis() follows the fake clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class, instrumentedPackages = "com.galmenia.noisesensor")
public class SubServiceTest {
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // Registers the raw white resource with the shadow player as 1000 ms long with no
        // preparation delay, so the service can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://com.galmenia.noisesensor/" + R.raw.white), new ShadowMediaPlayer.MediaInfo(1000, 0));
        vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        // The clock is well past its start, as a device's is.
        Clock.advance(600_000);
    }

    private SubService start(int maxAmplitude) {
        Microphone.maxAmplitude = maxAmplitude;
        return Robolectric.buildService(SubService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void loudMinuteVibratesThenPlaysWhiteNoise() {
        SubService service = start(32767);
        // At the loudest reading, 57.5 s pass without vibration; by 58.5 s a 400 ms vibration has
        // been made.
        Clock.advance(57_500);
        assertEquals(0, vibrator.getMilliseconds());
        Clock.advance(1000);
        assertEquals(400, vibrator.getMilliseconds());
        assertFalse(service.mp3.isPlaying());
        // Playback begins within the following 2 s, after the vibration.
        Clock.advance(2000);
        assertTrue(service.mp3.isPlaying());
    }

    @Test
    public void secondStartKeepsOneLoopAndDestroyReleasesThePlayer() {
        SubService service = start(32767);
        int loopers = ShadowLooper.getAllLoopers().size();
        // A second start on the same instance must not add another looper.
        service.onStartCommand(null, 0, 2);
        assertEquals(loopers, ShadowLooper.getAllLoopers().size());
        service.onDestroy();
        // END is the state a released MediaPlayer enters.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mp3).getState());
    }

    @Test
    public void quietReadingsNeitherVibrateNorPlay() {
        // 1000 / 2700 is about 0.37 per reading, and over 70 s this triggers neither vibration nor
        // playback.
        SubService service = start(1000);
        Clock.advance(70_000);
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(service.mp3.isPlaying());
    }
}
