/*
 * Replaces only getMaxAmplitude on every MediaRecorder; everything else behaves as
 * ShadowMediaRecorder does.
 */
package com.galmenia.noisesensor;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The microphone's stand-in in tests: MediaRecorder.getMaxAmplitude() returns what the test sets.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    /**
     * Static, so every recorder shares it. Volatile, so a write from the test thread is seen by
     * reads on other threads.
     */
    static volatile int maxAmplitude;

    @Implementation
    protected int getMaxAmplitude() {
        return maxAmplitude;
    }
}
