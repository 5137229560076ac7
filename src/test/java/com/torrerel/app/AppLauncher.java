/*
 * Drives the app screen by screen in one Robolectric test. launch builds and sets up the activity
 * an intent names, lets the main looper run, and may log in. It then records the screen through
 * show and follows the last activity that screen started with a component. run advances the looper
 * in 100 ms steps. show draws the decor view into a PNG and prints its text through describe,
 * which walks the visible views depth first.
 */
package com.torrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as its launcher does, in Robolectric as the host, and does the host's part alone:
 * it starts the manifest's MAIN/LAUNCHER activity with its intent, runs the main looper, starts each
 * activity the app asks for, and shows each screen as a PNG under target/ and as the text it holds.
 * With -Dlogin=<subdomain or id> it types that into the Login screen and presses log in.
 * Run by start-app.sh (not by the test command), with the site server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Empty by default, which skips the login step.
        String login = System.getProperty("login", "");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // At most four screens are shown. The loop also ends as soon as a screen starts no
        // activity that has a component.
        for (int screen = 1; intent != null && screen <= 4; screen++) {
            // setup runs create, start, post-create, resume and visible, so the screen is attached
            // and laid out before show measures it.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            run(500);
            if (activity instanceof Login_activity && !login.isEmpty()) {
                ((EditText) activity.findViewById(R.id.subdomain)).setText(login);
                // Cleared, so only the first Login screen reached is filled in; a later Login
                // screen is shown as it is.
                login = "";
                activity.findViewById(R.id.btn_login).performClick();
                // Waits up to 300 rounds of 100 ms sleep plus 100 ms of looper time, about thirty
                // seconds, for the next activity. The real sleep lets work on other threads
                // finish. peek leaves the intent queued for the loop below.
                for (int i = 0; i < 300 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(100);
                    run(100);
                }
            }
            show(activity, screen);
            // The system's own screens, such as the permission prompt, have no component here: passed over.
            intent = null;
            // Drains every started intent and keeps the last one with a component, so when a
            // screen starts several activities, the most recent is followed.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    intent = next;
                }
            }
        }
    }

    private static void run(int millis) {
        // Integer division: 250 runs two steps, and anything under 100 runs none.
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        // Each run overwrites the file for the same screen number.
        File png = new File("target/screen-" + screen + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder says = new StringBuilder();
        describe(root, says);
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n" + says + "  PNG: " + png);
    }

    private static void describe(View view, StringBuilder says) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is tested first because it is also a ViewGroup. Its children are not walked, and
        // it is reported by the last URL it was asked to load. TextViews, buttons and fields
        // included, are leaves here.
        if (view instanceof WebView) {
            says.append("  web page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty input still shows what it asks
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                says.append("  ").append(shown).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), says);
            }
        }
    }
}
