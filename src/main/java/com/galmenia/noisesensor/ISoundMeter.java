/*
 * Contract for a sound meter: start, which may throw IOException, two amplitude readings, and
 * stop.
 */
package com.galmenia.noisesensor;

import java.io.IOException;

public interface ISoundMeter {
    void start() throws IOException;

    void stop();

    double getAmplitude();

    double getAmplitudeEMA();
}
