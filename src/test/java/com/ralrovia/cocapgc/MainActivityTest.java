/*
 * Exercises MainActivity across its screens. It covers navigation on sample data, the enabling of
 * navigation items that each screen's load controls, and queries that finish after the activity is
 * recreated. Each test begins with AppTest's start, which writes the data file and sets up the
 * activity. It then clicks views and idles the main looper so query results are delivered.
 */
package com.ralrovia.cocapgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (run as `mvn -q test -Dtest=MainActivityTest`): MainActivity on a copy of stubs/firestore.json. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsOnSampleDataAndEachItemOpensItsScreen() throws Exception {
        // The path is relative to the working directory, so the test must be run from the project
        // root.
        MainActivity activity = start(new String(Files.readAllBytes(Paths.get("stubs/firestore.json"))), null);

        ListView list = activity.findViewById(R.id.update_attendance_list);
        // Five rows after the header; the count and the first name come from the sample file.
        assertEquals(5, list.getAdapter().getCount() - 1);
        assertEquals("Aisha Rahman", text(row(list, 0), R.id.txtName));

        // Each screen enables the others only after its own load.
        open(activity, R.id.navigation_track_attendance);
        // The attendance list dialog appears only after this click and an idle that delivers its
        // query.
        activity.findViewById(R.id.btnViewAttendance).performClick();
        idle();
        assertEquals(activity.getString(R.string.attendance_list_txt), title(dialog()));
        dialog().dismiss();
        open(activity, R.id.navigation_update_attendance);
        assertNotNull(activity.findViewById(R.id.searchAttendance));
        open(activity, R.id.navigation_vehicle_label);
        // The parking area is read through the whole content view.
        assertEquals("VVIP Parking", text(activity.findViewById(android.R.id.content), R.id.txtParkingArea));
    }

    @Test
    public void eachScreenDisablesNavigationWhileItLoads() throws Exception {
        MainActivity activity = start(DATA, null);
        // Each digit is one menu item in menu order. After Update Attendance loads, items 0 and 2
        // are enabled.
        assertEquals("1010", enabledItems(activity));

        open(activity, R.id.navigation_track_attendance);
        activity.findViewById(R.id.btnViewAttendance).performClick();
        // Right after the click, before idle delivers the query, every item is disabled.
        assertEquals("0000", enabledItems(activity));
        idle();
        // After Track Attendance loads the pattern is 1100, so which items are enabled depends on
        // the screen that loaded last.
        assertEquals("1100", enabledItems(activity));

        dialog().dismiss();
        open(activity, R.id.navigation_vehicle_label);
        // Vehicle Label disables every item until its page has loaded.
        assertEquals("0000", enabledItems(activity));
        WebView pdfView = activity.findViewById(R.id.pdfView);
        shadowOf(pdfView).performSuccessfulPageLoadClientCallbacks();
        // The page-finished callbacks plus 1.5 s of delayed looper tasks complete the label load,
        // and only then does 1101 appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("1101", enabledItems(activity));
    }

    @Test
    public void queriesThatEndAfterRotationLeaveTheRecreatedScreenWorking() throws Exception {
        MainActivity activity = start(DATA, null);
        // Row 1 is Ann Lee (a1, not arrived). The activity is recreated before the result of her
        // update is handled.
        row((ListView) activity.findViewById(R.id.update_attendance_list), 1).findViewById(R.id.btnUpdate).performClick();
        rotate();
        // The write reached the data file even though the screen that started it was destroyed.
        assertTrue(arrived("a1"));

        // controller.get() is called again here because each recreate replaces the activity
        // instance.
        controller.get().findViewById(R.id.btnRefresh).performClick();
        rotate();
        open(controller.get(), R.id.navigation_track_attendance);
        controller.get().findViewById(R.id.btnViewAttendance).performClick();
        rotate();
        // select, unlike open, leaves Vehicle Label's first query pending when the rotation comes.
        select(controller.get(), R.id.navigation_vehicle_label);
        rotate();
        // onCreate selects Update Attendance on every recreate, so its three-row list is what is
        // found at the end.
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.update_attendance_list)).getAdapter().getCount() - 1);
    }

    private void rotate() {
        // Recreates the activity as a configuration change would; the idle then delivers any
        // callbacks from queries the old instance started.
        controller.recreate();
        idle();
    }
}
