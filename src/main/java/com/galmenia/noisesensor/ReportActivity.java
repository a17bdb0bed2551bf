/*
 * Shows a one-time noise report: a background thread samples the sound meter through a ten-slot
 * SoundAlert, and its callback posts a UI update to the main thread. The text shown comes from the
 * average and elapsed time that MyReceiver copies from MainService broadcasts, not from that
 * sample. Metering starts in onCreate, and onDestroy stops the loop, the thread and the meter.
 */
package com.galmenia.noisesensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

public class ReportActivity extends AppCompatActivity {
    private SoundMeter soundMeter2 = new SoundMeter();
    private SoundAlert soundAlert2;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    private Handler backgroundHandler2;
    private HandlerThread backgroundThread2;


    /**
     * Written by MyReceiver on the main thread and read by the posted runnable; it is null until a
     * broadcast carries TIME.
     */
    String time;


    /**
     * Average noise in dB from the latest broadcast, 0 until one arrives; it picks the zone shown.
     */
    double datapassed;
    MyReceiver myReceiver;

    private boolean running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        soundAlert2 = new SoundAlert(10, soundMeter2);
        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = findViewById(R.id.text3);
        text4 = findViewById(R.id.text4);

        Handler handler = new Handler(Looper.getMainLooper());
        // The sampled average passed in is unused; the callback runs on the background thread, so
        // the UI work is posted to the main looper.
        soundAlert2.registerCallback(value -> {
            Runnable myRunnable = () -> {



                String timer = "Time Elapsed: " + time;
                text1.setText(timer);
                String result = String.format("%.2f", datapassed);
                text2.setText("Average Noise Recorded: " + result + " dB");
                text3.setText("You were in a ");

                // Bands are checked from low to high with exclusive upper bounds, e.g. 70 fails
                // <30 and <65 and lands in Noise Zone, while exactly 85 falls to High Noise Zone.
                if(datapassed < 30){
                    text4.setTextColor(Color.parseColor("#006600"));
                    text4.setText("Silence Zone");
                }
                else if(datapassed < 65){
                    text4.setTextColor(Color.parseColor("#ff8c00"));
                    text4.setText("Moderate Zone");
                }
                else if(datapassed < 85){
                    text4.setTextColor(Color.parseColor("#ff8c00"));
                    text4.setText("Noise Zone");
                }
                else if(datapassed < 110){
                    text4.setTextColor(Color.parseColor("#ff0000"));
                    text4.setText("High Noise Zone");
                }
                else if(datapassed < 150){
                    text4.setTextColor(Color.parseColor("#ff0000"));
                    text4.setText("Harmful Noise Zone");
                }
                else{
                    text4.setTextColor(Color.parseColor("#ff0000"));
                    text4.setText("Dangerous Noise Zone");
                }


            };
            handler.post(myRunnable);
            // Quitting the background looper drops pending and later posts, so the sampling loop
            // ends after this first sample and the report is filled once.
            Looper.myLooper().quit();
        });

        startMetering();

    }

    @Override
    protected void onStart() {
        // Paired with unregisterReceiver in onStop, so broadcasts update the fields only while the
        // activity is started.
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainService.MY_ACTION);
        registerReceiver(myReceiver, intentFilter);
        super.onStart();
    }


    private void startBackgroundHandler() {
        backgroundThread2 = new HandlerThread("HandlerThread");
        backgroundThread2.start();
        backgroundHandler2 = new Handler(backgroundThread2.getLooper());
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
                soundAlert2.run();


            // Reschedules every 300 ms until onDestroy clears running or the looper has quit.
            if (running) {
                backgroundHandler2.postDelayed(runnable, 300);
            }
        }
    };


    private void startMetering(){
        try {
            startBackgroundHandler();
            soundMeter2.start();
            running = true;
            backgroundHandler2.postDelayed(runnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(myReceiver);
    }


    private void finished(){
        ActivityCompat.finishAffinity(this);
        System.exit(0);
    }

    @Override
    public void onDestroy(){
        // Clearing running first keeps the runnable from rescheduling before the thread is quit
        // and the meter stopped.
        running = false;
        backgroundThread2.quit();
        soundMeter2.stop();
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
    }


    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A missing DATAPASSED reads as 0 and shows as Silence Zone; a missing TIME keeps the
            // previous value.
            datapassed = extras.getDouble("DATAPASSED", 0);
            time = extras.getString("TIME", time);

        }
    }

}
