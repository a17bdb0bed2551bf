/*
 * Starts MainService before each test with a fixed loud reading. The tests check its foreground
 * notification, the average and elapsed time it broadcasts, and that broadcasting stops once the
 * service is destroyed. They also check how ReportActivity shows a broadcast and keeps exactly one
 * receiver across restarts. Broadcasts are read back from the shadow application's list.
 */
package com.galmenia.noisesensor;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MainService> controller;
    private MainService service;

    @Before
    public void startService() {
        Microphone.maxAmplitude = 8100; // 3.0, so each pass's average is 0.3 × 277.78
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if nothing has been broadcast yet; otherwise it checks the
        // last broadcast's action.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MainService.MY_ACTION, last.getAction());
        return last;
    }

    @Test
    public void serviceRunsInForegroundAndBroadcastsAverageAndTime() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Noise Sensor", shadowOf(notification).getContentTitle());
        assertEquals("Collecting noise values...", shadowOf(notification).getContentText());

        Clock.advance(5000);
        // After 5 s, the last broadcast is the one stamped 0:00:04.
        Intent last = lastBroadcast();
        assertEquals(83.33, last.getDoubleExtra("DATAPASSED", 0), 0.01);
        assertEquals("0:00:04", last.getStringExtra("TIME"));

        controller.destroy();
        // One more second lets work already queued finish before the count is taken, so any later
        // change could only come from new broadcasts.
        Clock.advance(1000);
        int sent = shadowOf(app).getBroadcastIntents().size();
        String time = service.time;
        Clock.advance(2000);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertEquals(time, service.time);
        // With the reading fixed at 8100, a held recorder would give 3.0, so 0 shows the recorder
        // was released.
        assertEquals(0, service.soundMeter1.getAmplitude(), 0);
    }

    @Test
    public void reportShowsTimeAverageAndZone() {
        Clock.advance(5000);
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class).setup();
        ReportActivity report = controller.get();
        Clock.advance(3100);
        // Drawn 3 s after opening, from the broadcast sent at 7.8 s.
        assertEquals("Time Elapsed: 0:00:07",
                ((TextView) report.findViewById(R.id.text1)).getText().toString());
        assertEquals("Average Noise Recorded: 83.33 dB", ((TextView) report.findViewById(R.id.text2)).getText().toString());
        assertEquals("You were in a ", ((TextView) report.findViewById(R.id.text3)).getText().toString());
        TextView zone = report.findViewById(R.id.text4);
        assertEquals("Noise Zone", zone.getText().toString());
        assertEquals(0xFFFF8C00, zone.getCurrentTextColor());

        Intent action = new Intent(MainService.MY_ACTION);
        // A restart must not leave a second receiver registered for the action.
        controller.pause().stop().restart().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(action).size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(action).size());
        // Read by reflection. As above, 0 rather than 3.0 shows its recorder was released on
        // destroy.
        SoundMeter meter = ReflectionHelpers.getField(report, "soundMeter2");
        assertEquals(0, meter.getAmplitude(), 0);
    }
}
