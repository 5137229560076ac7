/*
 * Tests the saved-sites list in ListingActivity against real database rows. setUp writes three
 * sites before building the activity. The tests then drive the RecyclerView with synthetic touch
 * events, advancing the main looper after each one so gesture handling and row animations run.
 */
package com.torrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the saved sites, tapped to log in and swiped away with undo. */
@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    private Context context;
    private SitesDbHelper db;
    private ActivityController<ListingActivity> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
        db = new SitesDbHelper(context);
        db.Insert(1, "Alpha", "alpha", "");
        db.Insert(2, "Beta", "beta", "");
        db.Insert(3, "Gamma", "gamma", "");
        // The rows are inserted before setup, so the activity finds all three when it starts.
        controller = Robolectric.buildActivity(ListingActivity.class).setup();
        list = controller.get().findViewById(R.id.recycler_view);
        // Lets the first layout pass run, so getChildAt returns row views with real positions and
        // sizes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void touch(View row, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // getTop is relative to the RecyclerView, so y is the row's vertical middle in the list's
        // own coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // The 20 ms after each event spaces the events in time, so a down followed by an up reads
        // as a quick tap and not a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void swipeLeft(int position) {
        View row = list.getChildAt(position);
        // Starts 10 px in from the right edge and moves left a tenth of the width per step. For a
        // 1000 px row, x starts at 990 and the moves run from 890 down to -10, a drag across the
        // whole row.
        float x = row.getWidth() - 10;
        touch(row, MotionEvent.ACTION_DOWN, x);
        for (int i = 1; i <= 10; i++) {
            touch(row, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f);
        }
        // The 1500 ms after the up lets the swipe's animation, and the removal it triggers,
        // finish.
        touch(row, MotionEvent.ACTION_UP, 0);
        idle(1500);
    }

    /** Frame by frame, as the screen would run; one long jump leaves the swipe's own posts behind. */
    private static void idle(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private ArrayList<String> shownNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the text the rows display, so the check covers binding as well as list
            // contents.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void aTapMakesTheSiteTheSessionAndOpensItAfterThreeSeconds() {
        assertEquals("[Alpha, Beta, Gamma]", shownNames().toString());
        View row = list.getChildAt(1);
        touch(row, MotionEvent.ACTION_DOWN, 20);
        touch(row, MotionEvent.ACTION_UP, 20);

        assertEquals("beta", context.getSharedPreferences(Functions.PACKAGE, Context.MODE_PRIVATE)
                .getString(Functions.PACKAGE + ".subdomain", ""));
        // The session is saved during the tap, but no screen has started yet. The start only
        // happens once three seconds of looper time pass.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLeftSwipeRemovesTheRowUndoBringsItBackAndARemovalReachesTheDatabaseOnPause() {
        swipeLeft(1);
        // The in-memory list loses the row at once, while the database keeps it until the activity
        // pauses, as the count of 3 below shows.
        assertEquals("[Alpha, Gamma]", controller.get().sites.toString());
        View screen = controller.get().getWindow().getDecorView();
        assertEquals(context.getString(R.string.delete_undo_btn_text) + "Beta",
                ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The snackbar's action puts Beta back at position 1. The 1000 ms of looper time lets the
        // insertion be bound and shown.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(1000);
        assertEquals("[Alpha, Beta, Gamma]", controller.get().sites.toString());

        // After the undo, position 2 is Gamma again, so this is the removal that must reach the
        // database.
        swipeLeft(2);
        assertEquals("[Alpha, Beta]", controller.get().sites.toString());
        assertEquals(3, db.getSitesCount());
        controller.pause();
        assertEquals(2, db.getSitesCount());
        assertNull(db.getSiteByName("Gamma"));
    }
}
