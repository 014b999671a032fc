/*
 * Checks that Update Attendance and Track Attendance hold back until a set moment. Before it, each
 * shows an unavailable dialog and its error view, and hides its controls. Once the clock has
 * moved, each closes that dialog itself and loads. Each test starts the app, checks the gated
 * state, calls timeComes and checks again on the same dialog object.
 */
package com.ralrovia.cocapgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On Robolectric's clock (1970 until moved), so the availability time has not yet come, and in a
 * French locale, whose month names differ from the English date text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralrovia.cocapgc", qualifiers = "fr")
public class AvailabilityGateTest extends AppTest {

    /**
     * Sets the wall clock to noon on 10 Jan 2020, the moment these tests treat as available, and
     * then runs one second of main-looper tasks so a pending delayed check sees the new time.
     */
    private static void timeComes() throws Exception {
        // The date is parsed in an English locale so that the French qualifier cannot break the
        // parse.
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH).parse("Jan 10 2020 12:00:00").getTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void updateAttendanceWaitsThenLoads() throws Exception {
        // This dialog is not dismissed, so the test can check that the screen closes it by itself.
        MainActivity activity = start(DATA, null);
        AlertDialog unavailable = dialog();
        assertEquals(activity.getString(R.string.unavailable_txt), title(unavailable));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtError).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchAttendance).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRefresh).getVisibility());

        timeComes();
        assertFalse(unavailable.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtError).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchAttendance).getVisibility());
        // The header row is subtracted; the three rows are DATA's four documents less the unlisted
        // a0.
        assertEquals(3, ((ListView) activity.findViewById(R.id.update_attendance_list)).getAdapter().getCount() - 1);
    }

    @Test
    public void trackAttendanceWaitsThenShowsViewButton() throws Exception {
        MainActivity activity = start(DATA, null);
        // Clears the start screen's unavailable dialog before the switch, so the dialog read next
        // belongs to Track Attendance.
        dialog().dismiss();
        open(activity, R.id.navigation_track_attendance);
        AlertDialog unavailable = dialog();
        // Track Attendance's dialog is identified by its message rather than its title.
        assertEquals(activity.getString(R.string.unavailable_msg_track_txt), shadowOf(unavailable).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgError).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnViewAttendance).getVisibility());

        timeComes();
        assertFalse(unavailable.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgError).getVisibility());
        // The View Attendance button appears only once the gate has opened.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnViewAttendance).getVisibility());
    }
}
