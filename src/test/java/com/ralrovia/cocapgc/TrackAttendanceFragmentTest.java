/*
 * Tests the Track Attendance screen. Pressing View Attendance fills a list dialog with the listed
 * guests and reveals an Overview button. Overview opens a dialog with totals and a two-slice pie
 * chart. A failed read shows an error dialog instead. The helper viewAttendance starts the app on
 * DATA, opens the screen, can make the data file unreadable and presses View Attendance.
 */
package com.ralrovia.cocapgc;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackAttendanceFragmentTest extends AppTest {

    private MainActivity viewAttendance(boolean readable) throws Exception {
        MainActivity activity = start(DATA, null);
        open(activity, R.id.navigation_track_attendance);
        // The file is deleted after the screen has opened, so the screen's own first load succeeds
        // and only the View Attendance query fails.
        if (!readable) {
            data.delete();
        }
        activity.findViewById(R.id.btnViewAttendance).performClick();
        idle();
        return activity;
    }

    @Test
    public void viewAttendanceShowsListDialogAndOverviewButton() throws Exception {
        MainActivity activity = viewAttendance(true);

        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.attendance_list_txt), title(dialog));
        ListView list = dialog.findViewById(R.id.view_attendance_list);
        // Three rows in index order: Bob Tan (a2), Ann Lee (a1), Joanna Ng (a3); a0 is left out.
        assertEquals(3, list.getAdapter().getCount() - 1);
        View ann = row(list, 1);
        assertEquals("Ann Lee", text(ann, R.id.txtName));
        assertEquals(Color.RED, ((TextView) ann.findViewById(R.id.txtArrived)).getCurrentTextColor());
        // Not arrived is shown in red, and arrived, as for Bob Tan in row 0, in green #228C22.
        assertEquals(Color.parseColor("#228C22"), ((TextView) row(list, 0).findViewById(R.id.txtArrived)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOverview).getVisibility());
    }

    @Test
    public void overviewShowsTotalsAndPercentageSlices() throws Exception {
        MainActivity activity = viewAttendance(true);
        dialog().dismiss();
        activity.findViewById(R.id.btnOverview).performClick();
        idle();

        AlertDialog dialog = dialog();
        // Of the three listed guests only Bob Tan has arrived, hence 1 / 3; the unlisted a0 is not
        // counted.
        assertEquals("Expected Attendance: 3 guests\nCurrent Attendance: 1 / 3 guests", text(dialog.findViewById(R.id.txtTotal), R.id.txtTotal));
        List<SliceValue> slices = ((PieChartView) dialog.findViewById(R.id.attendancePie)).getPieChartData().getValues();
        assertEquals(2, slices.size());
        // The slices hold percentages rather than counts: 1 of 3 arrived gives 33.33, and the 2
        // not arrived give 66.67.
        assertEquals(100f / 3, slices.get(0).getValue(), 0.01f);
        assertEquals(200f / 3, slices.get(1).getValue(), 0.01f);
        // The label rounds to two decimals: 100 / 3 = 33.333… is shown as 33.33%.
        assertEquals("Arrived: 1 / 3 (33.33%)", new String(slices.get(0).getLabelAsChars()));
    }

    @Test
    public void failedLoadShowsErrorHidesOverviewAndLeavesNoDialog() throws Exception {
        MainActivity activity = viewAttendance(false);
        assertEquals(activity.getString(R.string.loading_attendance_error_txt), title(dialog()));
        // The Overview button stays hidden when the list could not be read.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnOverview).getVisibility());
        pressOkLeavesNoDialog();
    }
}
