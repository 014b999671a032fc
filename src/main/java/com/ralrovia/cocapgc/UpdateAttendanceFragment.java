/*
 * Shows the guest list from the Firestore collection attendance_data and lets the user mark a
 * guest as arrived. onCreateView starts a once-per-second check against a fixed availability time.
 * Until that time passes, an unavailable dialog is shown. After it passes, getAttendanceList
 * fetches the guests and populateList binds them through the inner UpdateAttendanceAdapter. A
 * row's button calls updateStatus, which writes has_arrived to every document with that name and
 * then reloads the list, while a submitted search runs the adapter's filter and reports the match
 * count in a toast.
 */
package com.ralrovia.cocapgc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdateAttendanceFragment extends Fragment {

    private ImageView imgError;
    private TextView txtError;
    private FirebaseFirestore db;
    private ListView updateAttendanceList;
    private ArrayList<UpdateAttendance> attendanceList;
    private ArrayAdapter attendanceAdapter;
    private ProgressDialog attendanceLoading, updateLoading;
    /**
     * Availability time in epoch milliseconds. If parsing fails it stays 0, so every current time
     * counts as available and the list loads on the first tick.
     */
    private long availTimeInMilis;
    private long currentTimeInMilis;
    private String availableDateTime;
    private Date availDate;
    private SimpleDateFormat sdf;
    private AlertDialog dialog;
    /**
     * Set by showUnavailableError and never reset, so the unavailable dialog appears at most once
     * per fragment instance.
     */
    private boolean dialogShown = false;
    /**
     * Arrived-guest count for the latest fetch, compared with the guest count to decide whether to
     * show the all-arrived toast.
     */
    private int noArrived;
    private ImageButton btnRefresh;
    private SearchView searchAttendance;
    private Toast resultsToast, allArrivedToast;
    public BottomNavigationView bottomNavigationView;
    /**
     * Scratch fields overwritten on each iteration of the fetch loop; they hold only the last
     * guest read.
     */
    private boolean hasArrived;
    private String getArrived;
    private String getFullName;
    /**
     * One holder field shared by every getView call. Each call assigns it before using it.
     */
    private UpdateAttendanceAdapter.ViewHolder viewHolder;
    private final Handler handler = new Handler();

    /**
     * The framework recreates fragments through an empty public constructor; newInstance uses it
     * and passes no arguments.
     */
    public UpdateAttendanceFragment() {}

    public static UpdateAttendanceFragment newInstance() {
        return new UpdateAttendanceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.update_attendance_fragment, container, false);

        imgError = view.findViewById(R.id.imgError);
        txtError = view.findViewById(R.id.txtError);
        updateAttendanceList = view.findViewById(R.id.update_attendance_list);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        searchAttendance = view.findViewById(R.id.searchAttendance);
        // The navigation view belongs to the host activity, so this needs an attached activity
        // whose layout contains R.id.navigation.
        bottomNavigationView = getActivity().findViewById(R.id.navigation);

        db = FirebaseFirestore.getInstance();

        //Date and time from which the attendance can be updated
        availableDateTime = "Jan 10 2020 12:00:00";
        // The pattern matches the string above: month abbreviation, day, year and 24-hour time.
        // Locale.ENGLISH lets the month abbreviation parse whatever the device language is.
        sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);

        try {
            availDate = sdf.parse(availableDateTime);
            availTimeInMilis = availDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The header is inflated without a parent and added before any adapter is set on the list.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.update_attendance_header, null, false);
        updateAttendanceList.addHeaderView(header);

        // A delay of 0 runs the first check as soon as the main looper reaches it, after
        // onCreateView has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTimeInMilis = System.currentTimeMillis();
                        // The next tick is scheduled before the time check. This keeps the check
                        // running every second until the available time is reached, and then
                        // removeCallbacks in the else branch stops it.
                        handler.postDelayed(this, 1000);

                        // Each tick before the available time repeats these visibility changes.
                        // The dialog itself is not repeated because showUnavailableError returns
                        // early once dialogShown is set.
                        if (currentTimeInMilis < availTimeInMilis) {
                            //If current time is less than the available time
                            showUnavailableError();
                            imgError.setVisibility(View.VISIBLE);
                            txtError.setVisibility(View.VISIBLE);
                            searchAttendance.setVisibility(View.INVISIBLE);
                            btnRefresh.setVisibility(View.INVISIBLE);
                        } else {
                            //If current time is greater than the available time
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            disableNavView();
                            showLoadingAttendance();
                            getAttendanceList();
                            imgError.setVisibility(View.INVISIBLE);
                            txtError.setVisibility(View.INVISIBLE);
                            searchAttendance.setVisibility(View.VISIBLE);
                            btnRefresh.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(this);
                        }
                    }
                });
            }
        }, 0);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false clears the text without calling onQueryTextSubmit, so no filter
                // runs. The reload then installs a new adapter holding the full list.
                searchAttendance.setQuery("", false);
                showRefreshingAttendance();
                getAttendanceList();
            }
        });

        setUpSearchView();

        return view;
    }

    public void setUpSearchView() {
        searchAttendance.setFocusable(false);
        searchAttendance.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs only on submit. onQueryTextChange consumes typing without
                // changing the list. Before a list has loaded there is nothing to filter.
                if (attendanceAdapter != null) {
                    attendanceAdapter.getFilter().filter(query);
                }
                searchAttendance.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        searchAttendance.setQueryHint(getResources().getString(R.string.search_guest_txt));
    }

    public void getAttendanceList() {
        // noArrived is a field that outlives each fetch, so it is reset here; without the reset,
        // counts from earlier loads would add up.
        noArrived = 0;
        // A new list is created rather than clearing the old one, so the adapter currently shown
        // keeps its rows until populateList replaces it. The clear that follows acts on an empty
        // list.
        attendanceList = new ArrayList<>();
        attendanceList.clear();
        db.collection("attendance_data").orderBy("index")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The fragment may have left its activity (rotation) while the query ran.
                        if (!isAdded()) {
                            return;
                        }
                        if (attendanceLoading != null) {
                            // The loading dialog is not cancelable by the user, so it has to
                            // be closed here once the fetch completes, on success and on failure.
                            attendanceLoading.cancel();
                        }
                        if (task.isSuccessful()) {
                            //Successful
                            enableNavView();

                            // The loop starts at 1, so the first document in "index" order is
                            // never listed or counted. The all-arrived check below uses size() - 1
                            // to match this.
                            for (int i = 1; i < task.getResult().size(); i++) {
                                // Each listed document must have a name and a Boolean has_arrived
                                // field. The cast is unboxed in the if below, so a missing
                                // has_arrived value throws a NullPointerException there.
                                getFullName = task.getResult().getDocuments().get(i).get("name").toString();
                                hasArrived = (Boolean) task.getResult().getDocuments().get(i).get("has_arrived");
                                //Mark the guest as ARRIVED or NOT ARRIVED and count the arrived guests
                                if (hasArrived) {
                                    getArrived = "ARRIVED";
                                    noArrived++;
                                } else {
                                    getArrived = "NOT ARRIVED";
                                }

                                attendanceList.add(new UpdateAttendance(getFullName, getArrived));
                                // The list becomes visible only once at least one guest has been
                                // added. With a single document it keeps whatever visibility it
                                // already had.
                                updateAttendanceList.setVisibility(View.VISIBLE);
                            }

                            // Example: 5 documents give 4 listed guests, and if all 4 have arrived
                            // then 4 == 5 - 1 and the toast shows. With one document, 0 == 0 also
                            // shows it over an empty list. With none, the right side is -1 and
                            // never matches.
                            if (noArrived == task.getResult().size() - 1) {
                                showAllArrivedToast();
                            }

                            populateList();
                        } else {
                            //Failed
                            enableNavView();
                            failureLoadAttendance();
                            updateAttendanceList.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * Whatever the loop index, item 1 is left disabled and items 0 and 2 are enabled, so the menu
     * must have at least three items. The loop only repeats the same calls once per item.
     */
    public void enableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            if(i == 1) {
                bottomNavigationView.getMenu().getItem(1).setEnabled(false);
            } else {
                bottomNavigationView.getMenu().getItem(0).setEnabled(true);
                bottomNavigationView.getMenu().getItem(2).setEnabled(true);
            }
        }
    }

    /**
     * Disables every item, so no navigation can be chosen while the first load runs; the fetch
     * callback re-enables them.
     */
    public void disableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            bottomNavigationView.getMenu().getItem(i).setEnabled(false);
        }
    }

    public void showLoadingAttendance() {
        // Each call creates a new dialog and overwrites the field. The fetch callback cancels only
        // the dialog the field holds at that moment.
        attendanceLoading = new ProgressDialog(getActivity());
        attendanceLoading.setTitle(R.string.loading_attendance_txt);
        attendanceLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        attendanceLoading.setCancelable(false);
        attendanceLoading.show();
    }

    public void showRefreshingAttendance() {
        //Shown when attendance is refreshed
        attendanceLoading = new ProgressDialog(getActivity());
        attendanceLoading.setTitle(R.string.refreshing_attendance_txt);
        attendanceLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        attendanceLoading.setCancelable(false);
        attendanceLoading.show();
    }

    /**
     * Not cancelable, so the user must close it with its OK button.
     */
    public void failureLoadAttendance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.error);
        builder.setTitle(R.string.loading_attendance_error_txt);
        builder.setMessage(R.string.loading_error_msg_txt);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });
        builder.show();
    }

    public void populateList() {
        // A fresh adapter per load also brings a fresh filter, so any earlier search result is
        // dropped along with the old adapter.
        attendanceAdapter = new UpdateAttendanceAdapter(getActivity(), attendanceList); //own created adapter
        updateAttendanceList.setAdapter(attendanceAdapter);
    }

    public void showUnavailableError() {
        // If error message "Unavailable..." is shown then prevent it showing again on the UI
        if (dialogShown) {
            return;
        } else {
            dialogShown = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.error);
        builder.setTitle(R.string.unavailable_txt);
        builder.setMessage(R.string.unavailable_msg_txt);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });
        // Kept so the timer can dismiss the dialog once the available time is reached.
        dialog = builder.show();
        return;
    }

    /**
     * Uses the red toast layout with an info icon. The toast is kept in a field so onDestroy can
     * cancel it.
     */
    public void showAllArrivedToast() {
        LayoutInflater toastInflater = getLayoutInflater();
        View allArrivedLayout = toastInflater.inflate(R.layout.toast_red, null);
        ImageView toastImg = allArrivedLayout.findViewById(R.id.imgToast);
        toastImg.setImageResource(R.drawable.info_white);
        TextView toastMsg = allArrivedLayout.findViewById(R.id.txtToast);
        toastMsg.setText("All of the guests have arrived!");

        allArrivedToast = new Toast(getActivity());
        allArrivedToast.setDuration(Toast.LENGTH_LONG);
        allArrivedToast.setView(allArrivedLayout);
        allArrivedToast.show();
    }

    public void showUpdatingAccount(String name) {
        // updateStatus's callback cancels this dialog on both success and failure.
        updateLoading = new ProgressDialog(getActivity());
        updateLoading.setTitle("Updating " + name + "'s attendance");
        updateLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        updateLoading.setCancelable(false);
        updateLoading.show();
    }

    public void failureUpdateProgress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.error);
        builder.setTitle(R.string.update_error_txt);
        builder.setMessage(R.string.loading_error_msg_txt);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });
        builder.show();
    }

    public void showUpdated(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.tick);
        builder.setTitle(R.string.updated_successful_txt);
        // The message is built from the guest name passed in by updateStatus.
        builder.setMessage(name + " has now arrived.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });
        builder.show();
    }

    /**
     * The hasArrived parameter shadows the field of the same name; the only caller, the row
     * button, passes true.
     */
    public void updateStatus(final String name, final boolean hasArrived) {

        final CollectionReference attendanceRef = db.collection("attendance_data");
        // Matching is by exact name, so every document with that name is updated. If no document
        // matches, nothing is written but the success path still shows that the guest has arrived.
        Query quUpdateArrived = attendanceRef.whereEqualTo("name", name);

        quUpdateArrived.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if(task.isSuccessful()) {
                            if (updateLoading != null) {
                                updateLoading.cancel();
                            }
                            enableNavView();
                            for(QueryDocumentSnapshot document : task.getResult()) {
                                Map<String, Object> arrivedUpdated = new HashMap<>();
                                arrivedUpdated.put("has_arrived", hasArrived);
                                // The merge changes only has_arrived and leaves the document's
                                // other fields, such as name and index, in place. These writes are
                                // not awaited and their results are not checked.
                                attendanceRef.document(document.getId()).set(arrivedUpdated, SetOptions.merge());
                            }
                            // The writes above are made even when the fragment has left its
                            // activity, as on rotation; only what it shows is skipped.
                            if (!isAdded()) {
                                return;
                            }
                            // The reload opens its loading dialog, and the success dialog is shown
                            // on top of it.
                            showLoadingAttendance();
                            getAttendanceList();
                            showUpdated(name);
                        } else {
                            if (updateLoading != null) {
                                updateLoading.cancel();
                            }
                            enableNavView();
                            if (!isAdded()) {
                                return;
                            }
                            failureUpdateProgress();
                        }

                    }
                });

    }

    /**
     * Example: res 3 gives the green layout with a tick and "Found 3 results"; res 0 gives the red
     * layout with the error icon and the no-results string.
     */
    public void showResultsToast(int res) {
        LayoutInflater toastInflater = getLayoutInflater();
        View toastLayout;
        TextView toastMsg;
        String results;
        ImageView toastImg;

        if (res == 0) {
            toastLayout = toastInflater.inflate(R.layout.toast_red, null);
            toastMsg = toastLayout.findViewById(R.id.txtToast);
            results = getString(R.string.no_results_txt);
            toastMsg.setText(results);
            toastImg = toastLayout.findViewById(R.id.imgToast);
            toastImg.setImageResource(R.drawable.error);
        } else {
            toastLayout = toastInflater.inflate(R.layout.toast_green, null);
            toastMsg = toastLayout.findViewById(R.id.txtToast);
            results = "Found " + res + " results";
            toastMsg.setText(results);
            toastImg = toastLayout.findViewById(R.id.imgToast);
            toastImg.setImageResource(R.drawable.tick);
        }

        // Kept in a field so publishResults can cancel it before showing the next one, and
        // onDestroy can cancel it when the fragment ends.
        resultsToast = new Toast(getActivity());
        resultsToast.setDuration(Toast.LENGTH_LONG);
        resultsToast.setView(toastLayout);
        resultsToast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The availability check stops with the fragment, so it never loads into a detached one.
        handler.removeCallbacksAndMessages(null);
        if(resultsToast != null) {
            resultsToast.cancel();
        }

        if(allArrivedToast != null) {
            allArrivedToast.cancel();
        }
    }



    /**
     * Holds two list references that start out as the same list. filteredList keeps the full list
     * given at construction, while attendanceList is what the rows show and is replaced by each
     * filter result.
     */
    public class UpdateAttendanceAdapter extends ArrayAdapter<UpdateAttendance> implements Filterable {

        private Context mContext;
        private List<UpdateAttendance> attendanceList;
        private List<UpdateAttendance> filteredList;
        private AttendanceFilter attendanceFilter;

        public UpdateAttendanceAdapter(Context mContext, ArrayList<UpdateAttendance> attendanceList) {
            super(mContext, 0, attendanceList);
            this.mContext = mContext;
            this.attendanceList = attendanceList;
            this.filteredList = attendanceList;
        }

        /**
         * getCount and getItem read the attendanceList field rather than ArrayAdapter's own list,
         * so the row count follows the latest filter result.
         */
        @Override
        public int getCount() {
            return attendanceList.size();
        }

        @Override
        public UpdateAttendance getItem(int position) {
            return attendanceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.update_attendance_list_items,null);

                // Written into the fragment's shared viewHolder field. The tag keeps the holder
                // with its row so a recycled view can skip the findViewById calls.
                viewHolder = new ViewHolder();
                viewHolder.name = view.findViewById(R.id.txtName);
                viewHolder.arrived = view.findViewById(R.id.txtArrived);
                viewHolder.btnUpdate = view.findViewById(R.id.btnUpdate);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final UpdateAttendance updateAttendance = attendanceList.get(position);

            viewHolder.name.setText(updateAttendance.getFullName());
            viewHolder.arrived.setText(updateAttendance.getArrived());

            // The state is read from the text set in getAttendanceList. Both branches set the
            // color and the enabled state, because a recycled row would otherwise keep its
            // previous guest's look.
            if (updateAttendance.getArrived().equals("ARRIVED")) {
                viewHolder.arrived.setTextColor(Color.parseColor("#228C22"));
                viewHolder.btnUpdate.setEnabled(false);
                viewHolder.btnUpdate.setTextColor(Color.parseColor("#7D7D7D"));
            } else {
                viewHolder.arrived.setTextColor(Color.RED);
                viewHolder.btnUpdate.setEnabled(true);
                viewHolder.btnUpdate.setTextColor(Color.WHITE);
            }

            // The listener is replaced on every bind so a recycled row acts on the guest it now
            // shows, not the one it was first inflated for.
            viewHolder.btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdatingAccount(updateAttendance.getFullName());
                    updateStatus(updateAttendance.getFullName(), true);
                }
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily for each adapter and reused by later searches.
            if (attendanceFilter == null) {
                attendanceFilter = new AttendanceFilter();
            }
            return attendanceFilter;
        }

        class ViewHolder {
            TextView name;
            TextView arrived;
            Button btnUpdate;
        }

        private class AttendanceFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Always searches filteredList, the full list, so each search starts from all
                // guests rather than the last result. Matching is a case-insensitive substring
                // test: "ann" matches "Joanna".
                if(constraint != null && constraint.length() > 0) {
                    ArrayList<UpdateAttendance> tempNameList = new ArrayList<>();
                    for(int i = 0; i < filteredList.size(); i++) {
                        if (filteredList.get(i).getFullName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            // Matches are added as new UpdateAttendance objects copied from the
                            // name and arrival text.
                            tempNameList.add(new UpdateAttendance(filteredList.get(i).getFullName(), filteredList.get(i).getArrived()));
                        }
                    }

                    results.count = tempNameList.size();
                    results.values = tempNameList;
                } else {
                    // A null or empty constraint returns the full list, which restores every row.
                    results.count = filteredList.size();
                    results.values = filteredList;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Cancelling the previous results toast keeps toasts from repeated searches from
                // stacking up.
                if (resultsToast != null) {
                    resultsToast.cancel();
                }
                // The filter result replaces the list that getCount, getItem and getView read, and
                // notifyDataSetChanged redraws the rows from it.
                attendanceList = (ArrayList<UpdateAttendance>) results.values;
                showResultsToast(results.count);
                notifyDataSetChanged();
            }
        }

    }
}
