/*
 * Tests the Update Attendance screen. It covers the guest list in index order with arrival status,
 * marking a guest arrived in the data file, search, refresh, the all-arrived toast, and failed
 * loads and updates. Each test starts the app on DATA, whose first screen is this one. It then
 * acts on the list, the search view or a button, and idles the main looper so results come in.
 */
package com.ralrovia.cocapgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAttendanceFragmentTest extends AppTest {

    private MainActivity activity;

    /**
     * Looks the list up in the current activity, so the field must be set first.
     */
    private ListView list() {
        return activity.findViewById(R.id.update_attendance_list);
    }

    private void search(String query) throws Exception {
        ((SearchView) activity.findViewById(R.id.searchAttendance)).setQuery(query, true);
        // The filter runs on a worker thread and publishes on the main looper.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            // Up to 100 rounds of 20 ms, about 2 s. The wait stops at the first toast of any kind,
            // so a second search must reset ShadowToast first.
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void listsGuestsInIndexOrderWithStatusAndUpdateButtons() throws Exception {
        activity = start(DATA, null);

        // The header row is subtracted: three listed guests.
        assertEquals(3, list().getAdapter().getCount() - 1);
        View bob = row(list(), 0), ann = row(list(), 1);
        assertEquals("Bob Tan", text(bob, R.id.txtName));
        assertEquals("ARRIVED", text(bob, R.id.txtArrived));
        assertEquals(Color.parseColor("#228C22"), ((TextView) bob.findViewById(R.id.txtArrived)).getCurrentTextColor());
        // An arrived guest cannot be updated again, so the button is disabled.
        assertFalse(bob.findViewById(R.id.btnUpdate).isEnabled());
        assertEquals("Ann Lee", text(ann, R.id.txtName));
        assertEquals("NOT ARRIVED", text(ann, R.id.txtArrived));
        assertEquals(Color.RED, ((TextView) ann.findViewById(R.id.txtArrived)).getCurrentTextColor());
        assertTrue(ann.findViewById(R.id.btnUpdate).isEnabled());
        // No toast appears, because not every listed guest has arrived.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void updateMarksGuestArrivedInDataAndList() throws Exception {
        activity = start(DATA, null);

        // Row 1 is Ann Lee (a1). The progress dialog is checked before idle delivers the write.
        row(list(), 1).findViewById(R.id.btnUpdate).performClick();
        assertEquals("Updating Ann Lee's attendance", title(dialog()));
        idle();

        // arrived reads the file itself, not the screen.
        assertTrue(arrived("a1"));
        assertEquals("Ann Lee has now arrived.", shadowOf(dialog()).getMessage().toString());
        // The list row shows the new status without a refresh.
        assertEquals("ARRIVED", text(row(list(), 1), R.id.txtArrived));
    }

    @Test
    public void eachSearchFiltersTheWholeList() throws Exception {
        activity = start(DATA, null);

        // Matching ignores case and looks for the text anywhere in the name: ANN finds Ann Lee and
        // Joanna Ng.
        search("ANN");
        assertEquals("Found 2 results", toastText());
        // Matches keep index order, so Joanna Ng comes after Ann Lee.
        assertEquals("Joanna Ng", text(row(list(), 1), R.id.txtName));

        // The reset stops search from returning at once on the previous toast.
        ShadowToast.reset();
        search("bob");
        assertEquals("Found 1 results", toastText());
        // bob is matched against the whole list, not the two ANN results, since Bob Tan is found.
        assertEquals("Bob Tan", text(row(list(), 0), R.id.txtName));
    }

    @Test
    public void refreshClearsQueryAndReloads() throws Exception {
        activity = start(DATA, null);
        search("bob");
        // Only the file changes, so seeing Zoe Ng shows that refresh reread the data.
        Files.write(data.toPath(), DATA.replace('\'', '"').replace("Joanna Ng", "Zoe Ng").getBytes());

        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(activity.getString(R.string.refreshing_attendance_txt), title(dialog()));
        idle();

        assertEquals("", ((SearchView) activity.findViewById(R.id.searchAttendance)).getQuery().toString());
        // All three rows are back, although bob had filtered the list to one.
        assertEquals(3, list().getAdapter().getCount() - 1);
        assertEquals("Zoe Ng", text(row(list(), 2), R.id.txtName));
    }

    // Rules and error paths

    @Test
    public void allArrivedToastCountsOnlyListedGuests() throws Exception {
        // Every listed guest is made arrived, and the unlisted Desk (a0) not arrived. The toast
        // still shows, so a0 is left out of the check.
        activity = start(DATA.replace("'has_arrived': false", "'has_arrived': true")
                .replace("'name': 'Desk', 'has_arrived': true", "'name': 'Desk', 'has_arrived': false"), null);
        assertEquals("All of the guests have arrived!", toastText());
    }

    @Test
    public void searchWithNoMatchShowsNoResultsToast() throws Exception {
        activity = start(DATA, null);
        search("zzz");
        assertEquals(activity.getString(R.string.no_results_txt), toastText());
        // Only the header row remains.
        assertEquals(0, list().getAdapter().getCount() - 1);
    }

    @Test
    public void failedLoadShowsErrorHidesListAndLeavesNoDialog() throws Exception {
        // A null json leaves no data file, so the first load fails.
        activity = start(null, null);
        assertEquals(activity.getString(R.string.loading_attendance_error_txt), title(dialog()));
        // The list is hidden when nothing could be loaded.
        assertEquals(View.INVISIBLE, list().getVisibility());
        pressOkLeavesNoDialog();
        // With no list loaded, a search has nothing to filter.
        ((SearchView) activity.findViewById(R.id.searchAttendance)).setQuery("ann", true);
        idle();
        // No toast of either kind appears.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedUpdateShowsUpdateError() throws Exception {
        activity = start(DATA, null);
        // The file is deleted after the list has loaded, so only the update's write fails.
        data.delete();
        row(list(), 1).findViewById(R.id.btnUpdate).performClick();
        idle();
        assertEquals(activity.getString(R.string.update_error_txt), title(dialog()));
    }
}
