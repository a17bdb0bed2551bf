/*
 * start() builds and starts a recorder only when none is held, and stop() stops and releases it.
 * The two amplitude methods read that recorder and give 0 while none is held. The EMA keeps its
 * value across stop and start.
 */
package com.galmenia.noisesensor;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Reads the microphone through a MediaRecorder that writes to /dev/null. Amplitudes are the
 * recorder's peak (0 to 32767) over AMPLITUDE_SCALE, so 0 to about 12: the loudest sound reaches
 * the top bands that 35 × the average gives.
 */
public class SoundMeter implements ISoundMeter {
    static final double AMPLITUDE_SCALE = 2700.0;
    /**
     * Weight of the newest reading: starting from 0, two readings of 3.0 give 1.8 and then 2.52.
     */
    private static final double EMA_FILTER = 0.6;

    private MediaRecorder recorder;
    private double ema = 0.0;

    @Override
    public void start() throws IOException {
        // A second start() while recording keeps the running recorder and builds no new one.
        if (recorder != null) {
            return;
        }
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder and output, then prepare and
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile("/dev/null");
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // E.g. no microphone access: nothing is held, and the next start tries again.
            recorder.release();
            recorder = null;
            throw e;
        }
    }

    @Override
    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Thrown when no audio was captured yet, e.g. right after start().
            }
            // Released even when stop() threw, then nulled so that start() can build a new
            // recorder and getAmplitude() returns 0.
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public double getAmplitude() {
        // Read once, so the null check and the call see the same recorder. A peak of 1350 gives
        // 0.5.
        MediaRecorder r = recorder;
        return r == null ? 0 : r.getMaxAmplitude() / AMPLITUDE_SCALE;
    }

    @Override
    public double getAmplitudeEMA() {
        // Each call moves ema 60 % of the way toward the current reading, so the smoothing depends
        // on how often this is called; after stop() each call shrinks it by 0.4.
        ema = EMA_FILTER * getAmplitude() + (1.0 - EMA_FILTER) * ema;
        return ema;
    }
}
