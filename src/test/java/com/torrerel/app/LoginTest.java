/*
 * Tests logging in from Login_activity. logIn builds the screen, types the input and presses the
 * button. It then alternates real sleeps with looper time until a next activity is queued or the
 * field shows an error. The tests read the outcome from the started intent, the SitesDbHelper
 * table and the shared preferences named by Functions.PACKAGE. A site already in the table logs in
 * on a timer, without waiting for any reply.
 */
package com.torrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: log in to a site by its subdomain or id. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Types the input, presses log in, and waits for the server's answer to reach the screen. */
    static Login_activity logIn(String input) throws InterruptedException {
        Login_activity activity = Robolectric.buildActivity(Login_activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.subdomain)).setText(input);
        activity.findViewById(R.id.btn_login).performClick();
        // Up to 100 rounds of 50 ms sleep plus 100 ms of looper time, about five seconds. The
        // sleep lets work on other threads run, and the idle delivers its result on the main
        // looper.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null
                && ((EditText) activity.findViewById(R.id.subdomain)).getError() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    private SharedPreferences session() {
        return context.getSharedPreferences(Functions.PACKAGE, Context.MODE_PRIVATE);
    }

    @Test
    public void aSubdomainTheServerKnowsIsSavedAndOpened() throws Exception {
        Login_activity activity = logIn("demo");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The login itself wrote this row, with id 101 and the name the server gave.
        Site saved = new SitesDbHelper(context).getSiteById(101, "");
        assertEquals("Demo Store", saved.site_name);
        assertEquals("demo", session().getString(Functions.PACKAGE + ".subdomain", ""));
        assertEquals(101, session().getInt(Functions.PACKAGE + ".id", 0));
    }

    @Test
    public void aSavedSiteLogsInByIdWithoutTheServerAfterThreeSeconds() throws Exception {
        // Id 7 is already in the table, so typing "7" finds the site locally.
        new SitesDbHelper(context).Insert(7, "Offline Shop", "offline-shop", "");
        Login_activity activity = Robolectric.buildActivity(Login_activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.subdomain)).setText("7");
        activity.findViewById(R.id.btn_login).performClick();

        // The session is written during the click, before any looper time passes.
        assertEquals("offline-shop", session().getString(Functions.PACKAGE + ".subdomain", ""));
        // After 2900 ms nothing has started; 200 ms more, 3100 in all, crosses the three-second
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAndUnknownInputShowTheirErrors() throws Exception {
        // The error is set during the click, so logIn's loop condition fails on its first check
        // and no waiting happens.
        Login_activity empty = logIn("");
        assertEquals(context.getString(R.string.account_textview_empty_error),
                ((EditText) empty.findViewById(R.id.subdomain)).getError().toString());

        Login_activity unknown = logIn("nosuchsite");
        assertEquals(context.getString(R.string.account_textview_wrong_error),
                ((EditText) unknown.findViewById(R.id.subdomain)).getError().toString());
        assertNull(shadowOf(unknown).getNextStartedActivity());
        // After an unknown site, the button is usable again and no row exists under that
        // subdomain.
        assertTrue(unknown.findViewById(R.id.btn_login).isEnabled());
        assertFalse(new SitesDbHelper(context).CheckRecordExist(0, "nosuchsite"));

        // The server fails to answer: the wait ends and the form can be used again.
        Files.write(TestHost.SETTINGS.toPath(), "port=8765\ncurrent_version=20\nsites=missing.csv\n".getBytes(StandardCharsets.UTF_8));
        Login_activity unanswered = logIn("demo");
        // progressDialog is read as a static field of Login_activity. A hidden dialog and an
        // enabled button show that the wait ended.
        assertFalse(Login_activity.progressDialog.isShowing());
        assertTrue(unanswered.findViewById(R.id.btn_login).isEnabled());
    }
}
