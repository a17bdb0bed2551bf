/*
 * Foreground service that meters sound while the screen is away. onCreate posts a notification and
 * enters the foreground. Each onStartCommand builds soundAlert1, starts soundMeter1 with
 * SamplingRunnable on a background HandlerThread every 300 ms after a 3 s delay, and starts a
 * once-per-second timer on the main looper. Much of the state is package-private because
 * SamplingRunnable reads and writes it: it rebuilds soundAlert1, appends to ampvaluelist,
 * recomputes average, and broadcasts average and time under MY_ACTION. The running flag ends both
 * repeating chains; onDestroy clears it and releases the thread and the meter.
 */
package com.galmenia.noisesensor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public class MainService extends Service {
    static final String MY_ACTION = "MY_ACTION";
    double tempsum;

    SoundMeter soundMeter1 = new SoundMeter();
    private HandlerThread backgroundThread1;
    Handler backgroundHandler1;
    SoundAlert soundAlert1;
    /**
     * Set only after soundMeter1.start() succeeds; both self-rescheduling chains stop once it is
     * false.
     */
    boolean running;
    private boolean startRun;
    int currentPoint = 0;
    int numberofpoints = 1;
    double[] ampvalues;
    /**
     * Written on the sampling thread and holds every sample since the service was created; average
     * is the mean of all its entries.
     */
    ArrayList<Double> ampvaluelist = new ArrayList<Double>();
    double average;
    /**
     * Written by Timer on the main thread and read by SamplingRunnable on the sampling thread.
     */
    String time;
    private int seconds = 0;
    private static final String TAG = MainService.class.getSimpleName();

    Runnable runnable = new SamplingRunnable(this);

    @Override
    public void onCreate() {
        super.onCreate();
        runNotification();
    }


    /**
     * Ignores the context; MainActivity builds an instance only to name this class in an Intent.
     */
    public MainService(Context context) {
        super();

    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public MainService() {
    }

    public void runNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "ID")
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("Noise Sensor")
                        .setContentText("Collecting noise values...")
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(0xFFFF0000)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "ID";
        // The user-visible name of the channel.
        CharSequence ch_name = "Channel human readable title";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Channels exist only from API 26, where a notification needs one, so the channel is
        // created before notify() below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, ch_name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(1, builder.build());
        // Uses the same id 1 as notify(), so the posted notification becomes the foreground one
        // instead of a second notification.
        startForeground(1, builder.build());
    }


    public void runAsForeground(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification=new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle("Noise Sensor")
                .setContentText("Collecting noise values...")
                .setColor(0xFFFF0000)
                .setContentIntent(pendingIntent).build();

        startForeground(1337, notification);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        //Instantiate a SoundAlert in the Service
        soundAlert1 = new SoundAlert(10, soundMeter1);
        // Each start command begins a new session with a fresh SoundAlert. START_STICKY asks the
        // system to recreate the service after it is killed and to call this again with a null
        // intent.
        startMetering();
        Timer();
        return START_STICKY;
    }



    private void startBackgroundHandler() {
        backgroundThread1 = new HandlerThread("HandlerThread");
        backgroundThread1.start();
        backgroundHandler1 = new Handler(backgroundThread1.getLooper());
    }

    private void startMetering() {
        try {
            startBackgroundHandler();
            soundMeter1.start();
            running = true;
            backgroundHandler1.postDelayed(runnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
            backgroundThread1.quit();
            // A failed start ends the service; running stays false, so Timer's first pass runs
            // once and does not repost.
            stopSelf();
        }
    }


    /**
     * Runs on the main looper once a second while metering runs. time is formatted before the
     * increment, so it lags seconds by one; e.g. seconds = 3725 gives "1:02:05".
     */
    public void Timer(){
        // Bound to the looper of the thread that calls Timer; onStartCommand runs on the main
        // thread, so the timer ticks there.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                startRun = true;
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secs = seconds % 60;

                if (startRun)
                {
                    seconds++;
                }

                time = String.format("%d:%02d:%02d", hours,
                        minutes, secs);
                if (running) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }



    @Override
    public void onDestroy() {
        // Guarded so that a service whose metering never started skips quitting the thread and
        // stopping the meter.
        if (running) {
            running = false;
            backgroundThread1.quit();
            soundMeter1.stop();
        }
        super.onDestroy();
        Log.i("EXIT", "Service Destroyed!");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory()");
    }
}
