/*
 * A single test that finds the launcher activity through the package manager, brings it to the
 * resumed state with setup(), and prints what it shows. The output covers the title, every leaf
 * view under the content frame, the options menu titles, the last runtime permission requested and
 * the latest toast. It asserts nothing.
 */
package com.galmenia.noisesensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher would and prints what its main screen shows:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves whichever activity the manifest marks as launcher, so no activity class is
        // named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        System.out.println("== " + main.getSimpleName() + ": " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "  ");
        RoboMenu menu = new RoboMenu(activity);
        // Calling onCreateOptionsMenu on a RoboMenu fills it, so its items can be listed without
        // showing a menu.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        // Prints null when no permission was requested; otherwise it prints every name from the
        // last request, separated by commas.
        String asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        System.out.println("  permission asked: " + asked);
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, String indent) {
        // Groups themselves are not printed, only leaves, and all at the same indent, so the list
        // comes out flat.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
            return;
        }
        // getResourceEntryName cannot resolve View.NO_ID, so views without an id get an empty
        // name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String line = indent + view.getClass().getSimpleName() + " " + name;
        // Checked before TextView because a CompoundButton is also a TextView, and the next branch
        // would otherwise drop its on/off state.
        if (view instanceof CompoundButton) {
            line += ": \"" + ((TextView) view).getText() + "\" " + (((CompoundButton) view).isChecked() ? "on" : "off");
        } else if (view instanceof TextView) {
            line += ": \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
    }
}
