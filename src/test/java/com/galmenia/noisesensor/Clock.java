/*
 * Tests call advance() wherever time must pass, so that delayed work on every looper runs in step
 * with the fake time.
 */
package com.galmenia.noisesensor;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Moves the fake clock on in 100 ms steps, letting the main looper and the app's HandlerThreads
 * run what falls due, then the main looper what they posted back.
 */
final class Clock {
    static void advance(long millis) {
        // Whole steps only: advance(150) runs two steps, which is 200 ms of fake time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
