/*
 * Main screen of the noise meter. A button starts metering inside the activity: a background
 * HandlerThread calls soundAlert.run() every 300 ms after a 3 s delay, and each reported value is
 * posted to the main looper to update the dB text, category label and level bar. Other controls
 * start MainService, open ReportActivity and toggle SubService. The running flag is shared by
 * startMetering, the sampling runnable and onStop; it decides whether the runnable reposts and
 * blocks a second session. onCreate also asks for the record-audio permission, may show a
 * protected-apps dialog, and runs a rating prompt.
 */
package com.galmenia.noisesensor;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements RateMeMaybe.OnRMMUserChoiceListener {

  /**
   * Shared with soundAlert, which is built on it in onCreate; startMetering starts it and onStop
   * stops it.
   */
  private SoundMeter soundMeter = new SoundMeter();
  private SoundAlert soundAlert;
  private static final String TAG = MainActivity.class.getSimpleName();
  private TextView textView;
  private TextView textView2;
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;
  /**
   * True only between a successful soundMeter.start() and onStop; the runnable reads it to decide
   * whether to repost.
   */
  private boolean running;
  /**
   * Matched in onRequestPermissionsResult to recognise the reply to the record-audio request.
   */
  private static final int RECORD_AUDIO_REQUEST_CODE = 124;
  Context ctx;
  public Context getCtx() {
    return ctx;
  }
  private MainService mService;
  Intent intent;
  private Switch mySwitch;
  private SubService sService;
  Intent subservice;
  private SoundLevelView soundLevelView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    soundAlert = new SoundAlert(10, soundMeter);
    this.textView = findViewById(R.id.text_field);
    this.textView2 = findViewById(R.id.text5);

    // Values may arrive on the background thread that calls soundAlert.run(), and views may only
    // change on the main thread, so every update is posted through this handler.
    final Handler handler = new Handler(Looper.getMainLooper());
    soundAlert.registerCallback(d -> {
      final Runnable ui = () -> {
        // Shows 35 times the reported value with two decimals, e.g. d = 2.0 shows "70.00 dB". The
        // chain below then takes the label from the first bound this value is under: 70 is not
        // under 30 or 65 but is under 85, giving "Noise".
        MainActivity.this.textView.setText(String.format("%.2f",35 * d) + " dB");
        //DECIBEL CATEGORY
        if ((d * 35) < 30) {
          textView2.setTextColor(0xFF006600);
          textView2.setText("Silence");
        } else if ((d * 35) < 65){
          textView2.setTextColor(0xFFFF8C00);
          textView2.setText("Moderate");
        } else if ((d * 35) < 85){
          textView2.setTextColor(0xFFFF8C00);
          textView2.setText("Noise");
        } else if ((d * 35) < 110) {
          textView2.setTextColor(0xFFFF0000);
          textView2.setText("High Noise");
        } else if ((d * 35) < 150) {
          textView2.setTextColor(0xFFFF0000);
          textView2.setText("Harmful Noise");
        } else {
          textView2.setTextColor(0xFFFF0000);
          textView2.setText("Dangerous Noise");
        }

      // The level bar uses d / 5 capped at 1, then times 10 and truncated: d = 2.6 gives 0.52 and
      // then 5, and any d of 5 or more gives 10.
      double soundThreshold = (d / 5);
        if (soundThreshold > 1){
          soundThreshold = 1;
        }
      soundLevelView.setLevel((int) (soundThreshold * 10), 5);

      };
      handler.post(ui);
    });

    Button startButton = findViewById(R.id.button1);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Calls the no-argument startService() of this class, which starts MainService; it is not
        // the Context overload.
        startService();
      }
    });

    Button reportButton = findViewById(R.id.button3);
    reportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      startReportActivity();
      }
    });

    Button meterButton = findViewById(R.id.button4);
    meterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          startMetering();
      }
    });

    mySwitch = findViewById(R.id.simpleswitch);
    // Set before the listener is attached, so this reset does not call stopSubService.
    mySwitch.setChecked(false);
    mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          startSubService();
        } else {
          stopSubService();
        }
      }
    });

    soundLevelView = findViewById(R.id.sound_level);

    permissions();

    // The stored flag hides the dialog only after the user has tapped its positive button; a
    // dismissed dialog shows again on the next onCreate.
    SharedPreferences userDetails = getSharedPreferences(getString(R.string.SHARED_PREF), Context.MODE_PRIVATE);
    //Huawei
    if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) &&
        !userDetails.getBoolean(getString(R.string.PREF_IS_PROTECTED_APPS), false)) {

      new AlertDialog.Builder(this)
          .setTitle(R.string.huawei_title)
          .setMessage(R.string.huawei_text)
          .setPositiveButton(R.string.go_to_protected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent();
              intent.setComponent(new ComponentName("com.huawei.systemmanager",
                  "com.huawei.systemmanager.optimize.process.ProtectActivity"));
              startActivity(intent);
              SharedPreferences userDetails = getSharedPreferences(getString(R.string.SHARED_PREF), Context.MODE_PRIVATE);
              // commit() writes synchronously, so the flag is stored before this click handler
              // returns.
              userDetails.edit().putBoolean(getString(R.string.PREF_IS_PROTECTED_APPS), true).commit();
            }
          })
          .create()
          .show();
    }

    RateMeMaybe.resetData(MainActivity.this);
    RateMeMaybe rmm = new RateMeMaybe(MainActivity.this);
    rmm.setPromptMinimums(10,10,30,30);
    rmm.setRunWithoutPlayStore(true);
    // The user's choice comes back through handlePositive, handleNegative and handleNeutral at the
    // end of this class.
    rmm.setAdditionalListener(this);
    rmm.setDialogMessage("You really seem to like this app, since you " +
        "have already used it %totalLaunchCount% times! " +
        "It would be great if you took a moment to rate it.");
    rmm.setDialogTitle("Rate this app");
    rmm.setPositiveBtn("Yes");
    rmm.run();
  }

  /**
   * When the permission is already granted, only a toast is shown; otherwise the system dialog
   * opens and the answer arrives later in onRequestPermissionsResult.
   */
  private void permissions() {
    // get Record permission
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
    } else {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
    }
  }

  public void startSubService(){
    ctx = this;
    // The instance is used only for its class, because the system creates the started service
    // itself; subservice is kept so stopSubService can stop it.
    sService = new SubService(getCtx());
    subservice = new Intent(getCtx(), sService.getClass());
    startService(subservice);
  }
  public void stopSubService(){
    // Null when the switch was never turned on, e.g. when onDestroy calls this without a
    // SubService ever started.
    if (subservice != null) {
      stopService(subservice);
    }
  }

  public void startService(){
    ctx = this;
    mService = new MainService(getCtx());
    intent = new Intent(getCtx(), mService.getClass());
    // Skipped when MainService is already running, because each extra start command would make it
    // begin another metering session.
    if (!isMyServiceRunning(mService.getClass())) {
      startService(intent);
    }
  }

  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService
            (Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE keeps the list from being cut short; the match is made on the fully
    // qualified class name.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices   (Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        Log.i ("isMyServiceRunning?", true+"");
        return true;
      }
    }
    Log.i ("isMyServiceRunning?", false+"");
    return false;
  }

  public void startReportActivity() {

    Intent intent = new Intent(this, ReportActivity.class);
    startActivity(intent);
  }

  private void startBackgroundHandler() {
    // A new thread for each session, because onStop quits the previous one and a quit looper
    // cannot be reused.
    backgroundThread = new HandlerThread("HandlerThread");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }
  /**
   * Reschedules itself every 300 ms while running is true; clearing running ends the chain after
   * the current pass.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      soundAlert.run();
      if (running) {
        backgroundHandler.postDelayed(runnable, 300);
      }
    }
  };
  private void startMetering() {
    // A second press while metering would start another thread and loop.
    if (running) return;
    try {
      startBackgroundHandler();
      soundMeter.start();
      // Set only after soundMeter.start() succeeds; on failure nothing is posted and the thread is
      // quit below.
      running = true;
      // The first pass waits 3000 ms; each later pass runs 300 ms after the previous one ends.
      backgroundHandler.postDelayed(runnable, 3000);
    } catch (Exception e) {
      e.printStackTrace();
      // Quits the thread of the failed attempt; running stays false, so a later press can try
      // again.
      backgroundThread.quit();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    switch (requestCode) {
      case RECORD_AUDIO_REQUEST_CODE:
        // grantResults is empty when the request was interrupted, and that case is treated like a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // if permission granted then can start audio recording
          Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
        } else {
          // if user denied the permission
          textView.setText("No permission was given to check noise level.");
        }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() { super.onRestart(); }

  @Override
  protected void onStop() {
    super.onStop();
    // Metering stops whenever the screen leaves view; clearing running lets a later button press
    // start a new session.
    if (running) {
      this.running = false;
      // quit() drops the pending repost, so no further pass is scheduled.
      backgroundThread.quit();
      soundMeter.stop();
    }
  }
  @Override
  protected void onDestroy(){
    // intent stays null until startService() has run; both services are stopped when this activity
    // is destroyed.
    if (intent != null) {
      stopService(intent);
    }
    stopSubService();
    super.onDestroy();
    Log.i("EXIT","ondestroy!");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The two checks are independent, and the item still goes to super afterwards.
    int id = item.getItemId();
    if (id == R.id.apps) {
      Intent k = new Intent(this, AppsActivity.class);
      startActivity(k);
    }

    if (id == R.id.about) {
      Intent k = new Intent(this, AboutActivity.class);
      startActivity(k);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void handlePositive() {

  }

  @Override
  public void handleNegative() {

  }

  @Override
  public void handleNeutral() {

  }
}
