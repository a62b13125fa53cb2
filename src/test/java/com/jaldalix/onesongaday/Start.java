/*
 * Starts the app as a launcher would and prints the screen. MainActivity is built first; if it
 * started another activity, as on a first run, that one is built from the same intent. The code
 * waits for the cover, then walks the view tree depth-first and prints one line per leaf.
 * Host.catalogue is not called, so the database file is the firebase.database property or its
 * default.
 */
package com.jaldalix.onesongaday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with Robolectric as the host, and prints what the screen
 * shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when MainActivity started no other screen and stays the one shown.
        if (next != null) {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building from the intent hands its extras to the started activity.
            activity = Robolectric.buildActivity(started, next).setup().get();
        }
        Host.idleUntilCover(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Groups recurse over their children; images report no drawable yet, the warning icon or a
     * loaded image; buttons, which are text views too, report lit only at alpha 1 and whether they
     * take clicks; other text views print their text under their resource entry name.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof ImageView) {
            Drawable cover = ((ImageView) view).getDrawable();
            System.out.println("cover: " + (cover == null ? "none yet"
                    : shadowOf(cover).getCreatedFromResId() == R.drawable.ic_warning_black_24dp ? "warning icon" : "image"));
        } else if (view instanceof TextView) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof Button) {
                System.out.println(name + ": " + (view.getAlpha() == 1f ? "lit" : "dimmed") + ", "
                        + (view.isClickable() ? "clickable" : "not clickable"));
            } else {
                System.out.println(name + ": " + ((TextView) view).getText());
            }
        }
    }
}
