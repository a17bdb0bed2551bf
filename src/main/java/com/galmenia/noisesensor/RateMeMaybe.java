/*
 * Keeps a total launch count, launches since the last "Not now", the first launch time, the last
 * "Not now" time and a stop flag in one private preferences file. On each run() it decides from
 * these whether the dialog is due. Callers apply the setters and then call run() once per launch.
 * A new instance reads the same file, so counts carry across instances. The dialog's buttons
 * update the stored state first and only then notify the optional listener.
 */
package com.galmenia.noisesensor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Counts launches and days in its own preferences and, once the minimums are met, asks the user
 * to rate the app: the positive button opens the store page, "Not now" asks again after the
 * next-prompt minimums, "Never" stops asking.
 */
public class RateMeMaybe {

    public interface OnRMMUserChoiceListener {
        void handlePositive();

        void handleNegative();

        void handleNeutral();
    }

    private static final String PREFS = "rate_me_maybe";
    private static final String TOTAL_LAUNCHES = "totalLaunchCount";
    private static final String LAUNCHES_SINCE_PROMPT = "launchesSinceLastPrompt";
    private static final String FIRST_LAUNCH_TIME = "timeOfFirstLaunch";
    private static final String LAST_PROMPT_TIME = "timeOfLastPrompt";
    private static final String STOP_PROMPTING = "stopPrompting";
    /**
     * A long, so minDays * DAY_MILLIS is computed in long arithmetic: 30 days give 2,592,000,000
     * ms, which is past the int range.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * All four minimums stay 0 until setPromptMinimums is called, and that makes the very first
     * run() due.
     */
    private int minLaunchesUntilInitialPrompt;
    private int minDaysUntilInitialPrompt;
    private int minLaunchesUntilNextPrompt;
    private int minDaysUntilNextPrompt;
    private boolean runWithoutPlayStore;
    private OnRMMUserChoiceListener listener;
    private String dialogTitle = "Rate this app";
    private String dialogMessage = "";
    private String positiveBtn = "Rate it";

    public RateMeMaybe(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void resetData(Activity activity) {
        // Clears every key, the stop flag included, so counting and prompting start over as on a
        // first launch.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        this.minLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        this.minDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
        this.runWithoutPlayStore = runWithoutPlayStore;
    }

    public void setAdditionalListener(OnRMMUserChoiceListener listener) {
        this.listener = listener;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    /**
     * %totalLaunchCount% in the message stands for the number of launches counted so far.
     */
    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public void setPositiveBtn(String positiveBtn) {
        this.positiveBtn = positiveBtn;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void run() {
        // Checked before counting, so once "Rate" or "Never" has been chosen, launches are no
        // longer counted.
        if (prefs.getBoolean(STOP_PROMPTING, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        int total = prefs.getInt(TOTAL_LAUNCHES, 0) + 1;
        int sincePrompt = prefs.getInt(LAUNCHES_SINCE_PROMPT, 0) + 1;
        // A stored first launch time is kept; only the very first run stores now.
        long firstLaunch = prefs.getLong(FIRST_LAUNCH_TIME, now);
        // 0 means "Not now" has never been chosen, because only that button writes this key. A
        // dialog closed any other way, such as with Back, writes nothing, so the initial rule
        // stays due and the dialog shows again on the next run.
        long lastPrompt = prefs.getLong(LAST_PROMPT_TIME, 0);
        // Counts are committed before the due check, so launches that do not prompt still count.
        prefs.edit().putInt(TOTAL_LAUNCHES, total).putInt(LAUNCHES_SINCE_PROMPT, sincePrompt)
                .putLong(FIRST_LAUNCH_TIME, firstLaunch).commit();

        // Example with minimums 3, 0, 2, 0: runs 1 and 2 give a total below 3, and run 3 is due.
        // After "Not now" the counter is 0, so run 4 gives sincePrompt 1 (not due) and run 5 gives
        // 2 (due).
        boolean due = lastPrompt == 0
                ? total >= minLaunchesUntilInitialPrompt
                        && now - firstLaunch >= minDaysUntilInitialPrompt * DAY_MILLIS
                : sincePrompt >= minLaunchesUntilNextPrompt
                        && now - lastPrompt >= minDaysUntilNextPrompt * DAY_MILLIS;
        // Unless runWithoutPlayStore is set, the dialog also needs the Play Store package to be
        // present; the counts were stored above either way.
        if (due && (runWithoutPlayStore || isPlayStoreInstalled())) {
            showDialog(total);
        }
    }

    private boolean isPlayStoreInstalled() {
        try {
            // Flags 0 ask for no extra package details; the only thing that matters is whether the
            // lookup throws.
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showDialog(int total) {
        new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage.replace("%totalLaunchCount%", String.valueOf(total)))
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stop flag is committed before the store is opened, so later runs
                        // return at once.
                        prefs.edit().putBoolean(STOP_PROMPTING, true).commit();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        // The listener is optional, and it is told only after the stored state has
                        // changed.
                        if (listener != null) {
                            listener.handlePositive();
                        }
                    }
                })
                .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts both the next-prompt day count and the launch count from this
                        // moment; the stop flag stays unset.
                        prefs.edit().putLong(LAST_PROMPT_TIME, System.currentTimeMillis())
                                .putInt(LAUNCHES_SINCE_PROMPT, 0).commit();
                        if (listener != null) {
                            listener.handleNeutral();
                        }
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(STOP_PROMPTING, true).commit();
                        if (listener != null) {
                            listener.handleNegative();
                        }
                    }
                })
                .create()
                .show();
    }
}
