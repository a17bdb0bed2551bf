package com.galmenia.noisesensor;

import android.content.Intent;
import android.os.Bundle;

/**
 * Periodic sampling task of MainService; broadcasts the running average amplitude and elapsed time.
 */
class SamplingRunnable implements Runnable {
    SamplingRunnable(MainService s) { service = s; }
    private final MainService service;

    @Override
    public void run() {
        // Runs the alert built on the previous pass, whose callback updates the average; the alert
        // from onStartCommand has no callback.
        service.soundAlert1.run();
        if (service.running) {
            service.backgroundHandler1.postDelayed(service.runnable, 300);
            service.soundAlert1 = new SoundAlert(10, service.soundMeter1);
            service.soundAlert1.registerCallback(a -> {
                service.ampvalues = new double[1];
                if (service.currentPoint < service.numberofpoints) {
                    // E.g. a = 0.36 gives 100.0; with currentPoint at 0 this fills the one-slot
                    // array.
                    service.ampvalues[service.currentPoint] = a * (100 / 0.36);
                }

                //add the double value into the ArrayList
                // Every sample is kept, so the average covers the whole run.
                service.ampvaluelist.add(service.ampvalues[service.currentPoint]);

                //calculate the sum of all double values in the ArrayList;
                service.tempsum = 0;
                for (int i = 0; i < service.ampvaluelist.size(); i++) {
                    service.tempsum += service.ampvaluelist.get(i);
                }

                //calculate the average value of amplitudes in the list
                service.average = service.tempsum / (service.ampvaluelist.size());
            });

        }

//__THIS SECTION BROADCASTS THE CALCULATED AVERAGE AMPLITUDE AND TIME__
        try {
            // Sent every pass; average stays 0.0 until the first callback runs.
            Intent intent = new Intent();
            intent.setAction(MainService.MY_ACTION);
//push to the intent
            Bundle extras = new Bundle();
            extras.putDouble("DATAPASSED", service.average);
            extras.putString("TIME", service.time);
            intent.putExtras(extras);
            service.sendBroadcast(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
