/*
 * Keeps a moving average of the last N meter readings in a circular buffer with a running sum, and
 * hands each new average to registered callbacks, optionally only within a range.
 */
package com.galmenia.noisesensor;

import java.util.ArrayList;

public class SoundAlert implements Runnable {
    private final ISoundMeter soundMeter;
    private final ArrayList<Double> slidingWindow;
    private final Dispatcher<Double> dispatcher = new Dispatcher<>();
    private int nextToInsert;
    private double currentSum;

    public SoundAlert(final int windowSize, final ISoundMeter soundMeter) {
        this.soundMeter = soundMeter;
        slidingWindow = new ArrayList<>(windowSize);
        for (int i = 0; i < windowSize; i++) {
            slidingWindow.add(i, 0d);
        }
        nextToInsert = 0;
        currentSum = 0;
    }

    @Override
    public void run() {
        double newSample = soundMeter.getAmplitude();
        // Slots start at 0, so with a window of 10 a first reading of 5 replaces 0 and gives an
        // average of 0.5 until the window fills.
        Double droppedSample = slidingWindow.set(nextToInsert++, newSample);
        if (nextToInsert >= slidingWindow.size()) {
            nextToInsert = 0;
        }
        currentSum -= droppedSample;
        currentSum += newSample;
        dispatcher.accept(getAvg());
    }

    public double getAvg() {
        return currentSum / slidingWindow.size();
    }

    public void registerCallback(Callback<Double> callback, Double min, Double max) {
        dispatcher.registerCallback((Double avg) -> {
            // Min is inclusive and max exclusive; a null bound leaves that side open.
            if ((min == null || min <= avg) && (max == null || max > avg)) {
                callback.accept(avg);
            }
        });
    }

    public void registerCallback(Callback<Double> callback) {
        dispatcher.registerCallback(callback);
    }
}
