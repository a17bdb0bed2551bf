/*
 * A plain JUnit test with no Robolectric. It feeds SoundAlert a scripted ISoundMeter and records
 * what each callback receives.
 */
package com.galmenia.noisesensor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SoundAlertTest {

    @Test
    public void averagesSlidingWindowAndFiltersByMinAndMax() {
        Iterator<Double> samples = Arrays.asList(3d, 6d, 9d, 12d, 0d).iterator();
        ISoundMeter meter = new ISoundMeter() {
            public void start() { }
            public void stop() { }
            public double getAmplitude() { return samples.next(); }
            public double getAmplitudeEMA() { return 0; }
        };
        SoundAlert alert = new SoundAlert(3, meter);
        List<Double> all = new ArrayList<>();
        List<Double> filtered = new ArrayList<>();
        alert.registerCallback(all::add);
        // Both filtered callbacks add to the same list. The test expects 3 and 6 from the 3 to 7
        // range but not 7, and 1 from the range with no minimum and a maximum of 2.
        alert.registerCallback(filtered::add, 3d, 7d);
        alert.registerCallback(filtered::add, null, 2d);
        // Five runs against five samples: the iterator would throw if any run read more than one.
        for (int i = 0; i < 5; i++) {
            alert.run();
        }
        // The window starts as zeros; the fourth sample drops the first.
        assertEquals(Arrays.asList(1d, 3d, 6d, 9d, 7d), all);
        assertEquals(Arrays.asList(1d, 3d, 6d), filtered);
    }
}
