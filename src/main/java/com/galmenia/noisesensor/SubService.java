/*
 * Runs in the background and measures sustained loud noise: a HandlerThread samples the sound
 * meter once a second through SoundAlert, scales the average, and times how long it has stayed at
 * or above 95. From 58 seconds it vibrates, and from 60 seconds it plays a white-noise sound.
 * onStartCommand starts the loop once; onDestroy stops it through onStop and releases the player.
 */
package com.galmenia.noisesensor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;

public class SubService extends Service {

    public static final String MY_SERVICE = "Sub Service";
    private HandlerThread backgroundThread;
    SoundMeter soundMeter3 = new SoundMeter();
    SoundAlert soundAlert3;
    private Handler handler;
    MediaPlayer mp3 = new MediaPlayer();
    /**
     * These two fix the one-slot ampvalues array at index 0.
     */
    int currentPoint = 0;
    int numberofpoints = 1;
    double ampvalue;
    boolean running ;
    double[] ampvalues;

    long start;
    long end;
    long difference;
    long interval;

    Handler backgroundHandler;

    Vibrator v;

    public SubService() {
    }


    public SubService(Context applicationContext) {
    }



    @Override
    public void onCreate() {
        super.onCreate();

        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The player built at field initialisation is released before it is replaced by one loaded
        // from the raw white resource.
        mp3.release();
        mp3 = MediaPlayer.create(this, R.raw.white);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Already metering: a second loop would run beside the first on its own thread.
        if (running) return START_STICKY;
        soundAlert3 = new SoundAlert(10, soundMeter3);
        startMetering();
        return START_STICKY;
    }


    private void startBackgroundHandler() {
        backgroundThread = new HandlerThread("HandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }



    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            soundAlert3.run();

            if (running) {
                backgroundHandler.postDelayed(runnable, 1000);
                // Each tick swaps in a fresh SoundAlert whose callback fires on the next tick's
                // run; the alert from onStartCommand has no callback, so the first tick reports
                // nothing. Each alert is run once, so its average is a tenth of that single
                // reading.
                soundAlert3 = new SoundAlert(10, soundMeter3);
                soundAlert3.registerCallback(average -> {

                    // Scales by 100/0.36, about 277.8, so an average of 0.36 becomes 100 and 0.342
                    // gives 95.
                    double final_value = average*(100/0.36);


                    ampvalues = new double[1];

                    if(currentPoint < numberofpoints){
                        ampvalues[currentPoint] = final_value;
                    }

                    ampvalue = ampvalues[currentPoint];

                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                    if (ampvalue < 95) {
                        // Any reading below 95 restarts the loud stretch.
                        start = System.currentTimeMillis();

                    }

                    else {
                        end = System.currentTimeMillis();
                        difference = end - start;
                        // Whole seconds since the last reading below 95 or since metering began,
                        // e.g. 60500 ms gives 60, which both vibrates and starts playback.
                        interval = difference/ 1000;
                        Log.d("interval",String.valueOf(interval));
                        if (interval >= 58) {
                            v.vibrate(400);
                        }

                        if (interval >= 60) {
                            Log.d("Great", "White noise begins !");
                            mp3.start();
                        }


                    }



                });
            }

        }
    };


    private void startMetering(){
        try {
            startBackgroundHandler();
            soundMeter3.start();
            running = true;
            start = System.currentTimeMillis();
            backgroundHandler.postDelayed(runnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed start the thread is quit and the service stops itself.
            backgroundThread.quit();
            stopSelf();
        }
    }


    /**
     * This is not a Service lifecycle callback; onDestroy calls it, and the running check keeps a
     * second call from quitting and stopping again.
     */
    public void onStop() {
        if (running) {
            running = false;
            backgroundThread.quit();
            soundMeter3.stop();
        }
    }



    @Override
    public void onDestroy(){
        onStop();
        if (mp3 != null) {
            mp3.release();
        }
        super.onDestroy();
        Log.i("EXIT", "Sub Service!");
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
