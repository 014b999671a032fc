/*
 * Shows guest attendance read from the Firestore collection attendance_data, but only after a
 * fixed availability time. A handler tick runs each second on the UI thread. Before that time it
 * hides the view button and shows an error image, text and a one-time dialog; once the time is
 * reached it dismisses that dialog, shows the button and stops ticking. The view button locks the
 * bottom navigation, shows a progress dialog and runs the query. Its callback fills attendanceList
 * and the count and percentage fields, then opens a list dialog; the overview button draws a pie
 * chart from those same fields.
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
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class TrackAttendanceFragment extends Fragment {
    private Button btnViewAttendance, btnOverview;
    private ListView trackAttendanceList;
    private ArrayList<ViewAttendance> attendanceList;
    private FirebaseFirestore db;
    private AlertDialog dialog;
    /**
     * Scratch values overwritten for each document in the load loop; only their last values remain
     * after a load.
     */
    private String getFullName, getArrived;
    /**
     * Filled by the load callback and read by showAttendanceOverview; total counts the query
     * result minus its first document, and before any load all three read 0.
     */
    private int total, totalArrived, totalNotArrived;
    private float totalArrivedF, totalNotArrivedF;
    private boolean hasArrived;
    public BottomNavigationView bottomNavigationView;
    ProgressDialog attendanceLoading;
    private String availableDateTime;
    private SimpleDateFormat sdf;
    private Date availDate;
    private long availTimeInMilis, currentTimeInMilis;
    /**
     * Keeps showUnavailableError to a single dialog per fragment instance, even though the tick
     * calls it every second while the time is ahead.
     */
    private boolean dialogShown = false;
    /**
     * Drives the once-per-second availability check; its queue is cleared in onDestroy.
     */
    private final Handler handler = new Handler();

    private ImageView imgError;
    private TextView txtError;

    public static TrackAttendanceFragment newInstance(){
        return new TrackAttendanceFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.track_attendance_fragment, container, false);

        imgError = rootView.findViewById(R.id.imgError);
        txtError = rootView.findViewById(R.id.txtError);
        btnViewAttendance = rootView.findViewById(R.id.btnViewAttendance);
        btnOverview = rootView.findViewById(R.id.btnOverview);
        // The bottom navigation belongs to the host activity, so this needs the fragment attached
        // to an activity whose layout has that id.
        bottomNavigationView = getActivity().findViewById(R.id.navigation);
        db = FirebaseFirestore.getInstance();

        // Availability
        availableDateTime = "Jan 10 2020 12:00:00";
        // Parsed with English month names in the device's default time zone. If parsing fails,
        // availTimeInMilis stays 0, so the view button becomes visible on the first tick.
        sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);
        try {
            availDate = sdf.parse(availableDateTime);
            availTimeInMilis = availDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        attendanceList = new ArrayList<>();

        // The outer runnable only hands off to the inner one; from then on the inner runnable
        // reposts itself. Example: while the time is still ahead, the tick at t repaints the error
        // state and queues the next tick at t+1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTimeInMilis = System.currentTimeMillis();

                        // Reposted before the check, so the else branch has to remove this pending
                        // post to end the loop.
                        handler.postDelayed(this, 1000);

                        if (currentTimeInMilis < availTimeInMilis) {
                            showUnavailableError();
                            imgError.setVisibility(View.VISIBLE);
                            txtError.setVisibility(View.VISIBLE);
                            btnViewAttendance.setVisibility(View.INVISIBLE);
                        } else {
                            // dialog is still null when the time had already passed at the first
                            // tick, because the unavailable dialog was never built.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            imgError.setVisibility(View.INVISIBLE);
                            txtError.setVisibility(View.INVISIBLE);
                            btnViewAttendance.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(this);
                        }

                    }
                });
            }
        }, 0);

        btnViewAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the list and totalArrived are reset because each click reloads everything,
                // and the loop below appends rows and increments the count.
                attendanceList.clear();
                disableNavView();
                showLoadingAttendance();
                totalArrived = 0; // initialize the total arrived
                // Ordering by the index field fixes which document comes first, and the loop below
                // leaves that one out.
                db.collection("attendance_data").orderBy("index")
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The fragment may have left its activity (rotation) while the query ran.
                        if (!isAdded()) {
                            return;
                        }
                        // Loading
                        if (attendanceLoading != null) {
                            attendanceLoading.cancel();
                        }
                        if (task.isSuccessful()) {
                            // Navigation is unlocked on both branches, since disableNavView locked
                            // it before the query started.
                            enableNavView();
                            btnOverview.setVisibility(View.VISIBLE);

                            // Starts at 1, so the first document by index is left out of the list
                            // and out of every total. Each counted document needs a name field and
                            // a boolean has_arrived field; a missing has_arrived fails at the
                            // cast.
                            for (int i = 1; i < task.getResult().size(); i++) {
                                getFullName = task.getResult().getDocuments().get(i).get("name").toString();
                                hasArrived = (boolean) task.getResult().getDocuments().get(i).get("has_arrived");
                                if (hasArrived) {
                                    getArrived = "ARRIVED";
                                    totalArrived++;
                                } else {
                                    getArrived = "NOT ARRIVED";
                                }
                                // The labels ARRIVED and NOT ARRIVED are the strings the adapter
                                // compares to pick the text color.
                                attendanceList.add(new ViewAttendance(getFullName, getArrived));
                            }

                            total = task.getResult().size() - 1;
                            totalNotArrived = total - totalArrived;
                            // Both values are percentages of total. Example: 10 documents give
                            // total 9; with 3 arrived, totalNotArrived is 6, totalArrivedF is
                            // about 33.33 and totalNotArrivedF about 66.67.
                            totalArrivedF = ((float) totalArrived / total) * 100;
                            totalNotArrivedF = ((float) totalNotArrived / total) * 100;

                            showAttendanceList();
                        } else {
                            enableNavView();
                            btnOverview.setVisibility(View.INVISIBLE);
                            failureLoadAttendance();
                        }
                    }
                });
            }
        });

        btnOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttendanceOverview();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The availability check stops with the fragment, so it never runs on a detached one.
        handler.removeCallbacksAndMessages(null);
    }

    public void showAttendanceList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View viewAttendance = getLayoutInflater().inflate(R.layout.view_attendance_list_popup, null);
        trackAttendanceList = viewAttendance.findViewById(R.id.view_attendance_list);


        // The adapter holds attendanceList itself, so the rows show whatever the last load put in
        // it.
        ViewAttendanceAdapter viewAttendanceAdapter = new ViewAttendanceAdapter(getActivity(), attendanceList);
        trackAttendanceList.setAdapter(viewAttendanceAdapter);
        trackAttendanceList.setFastScrollAlwaysVisible(true);

        builder.setView(viewAttendance);
        builder.create();
        builder.setTitle(R.string.attendance_list_txt);
        builder.setCancelable(false); // disable touch outside to cancel the dialog

        // Inflate Header Layout
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.view_attendance_header, null, false);
        // The header row is part of the list, so it sits above the data rows and scrolls with
        // them.
        trackAttendanceList.addHeaderView(header); // Add header items

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void showAttendanceOverview() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View viewAttendanceOverview = getLayoutInflater().inflate(R.layout.view_attendance_overview_popup, null);

        PieChartView pieChartView = viewAttendanceOverview.findViewById(R.id.attendancePie);
        TextView txtTotal = viewAttendanceOverview.findViewById(R.id.txtTotal);

        // Uses the counts from the last successful load, so the text and the slices always agree.
        txtTotal.setText("Expected Attendance: " + total + " guests" + "\n" + "Current Attendance: " + totalArrived + " / " + total + " guests");

        List pieData = new ArrayList<>();

        // Slice sizes are the two percentages, which together make 100. Each label repeats count,
        // total and the percentage to two decimals in the device locale's format, e.g. Arrived: 3
        // / 9 (33.33%).
        pieData.add(new SliceValue(totalArrivedF, Color.parseColor("#228C22")).setLabel("Arrived: " + totalArrived + " / " + total + " (" + String.format("%.2f", totalArrivedF) + "%)"));
        pieData.add(new SliceValue(totalNotArrivedF, Color.RED).setLabel("Not Arrived: " + totalNotArrived + " / " + total + " (" + String.format("%.2f", totalNotArrivedF) + "%)"));

        PieChartData pieChartData = new PieChartData(pieData);
        // Labels are drawn inside the slices, in the bold font set below.
        pieChartData.setHasLabelsOutside(false);
        pieChartData.setHasLabels(true);
        pieChartData.setValueLabelTextSize(14);
        pieChartData.setValueLabelTypeface(ResourcesCompat.getFont(getActivity(), R.font.ios_font_bold));
        pieChartView.setPieChartData(pieChartData);
        // Lets the user spin the chart by touch.
        pieChartView.setChartRotationEnabled(true);

        builder.setView(viewAttendanceOverview);
        builder.create();
        builder.setTitle(R.string.attendance_overview_txt);
        builder.setCancelable(false); // disable touch outside to cancel the dialog

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Not cancellable by the user; it is closed when the load completes, on success and on failure.
     */
    public void showLoadingAttendance() {
        // A new dialog is built for each load; the load callback cancels whichever one this field
        // holds at that point.
        attendanceLoading = new ProgressDialog(getActivity());
        attendanceLoading.setTitle(R.string.loading_attendance_txt);
        attendanceLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        attendanceLoading.setCancelable(false); // disable touch outside to cancel the dialog
        attendanceLoading.show();
    }

    /**
     * Binds each ViewAttendance to a row view, reusing convertView whenever the list hands one
     * back instead of inflating a new row.
     */
    public class ViewAttendanceAdapter extends ArrayAdapter<ViewAttendance> {
        private Context mContext;
        private List<ViewAttendance> attendanceList;

        public ViewAttendanceAdapter(@NonNull Context context, ArrayList<ViewAttendance> list) {
            super(context, 0, list);
            mContext = context;
            attendanceList = list;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View listItem = convertView;
            if (listItem == null) {
                listItem = LayoutInflater.from(mContext).inflate(R.layout.view_attendance_list_items, parent, false);
            }

            // position indexes the data list; the ListView accounts for the header row before
            // calling in.
            ViewAttendance currentViewAttendance = attendanceList.get(position);

            TextView txtName = listItem.findViewById(R.id.txtName);
            txtName.setText(currentViewAttendance.getFullName());

            TextView txtArrived = listItem.findViewById(R.id.txtArrived);
            txtArrived.setText(currentViewAttendance.getArrived());

            // Green for ARRIVED, red for any other text, matching the labels set in the load loop.
            if (currentViewAttendance.getArrived().equals("ARRIVED")) {
                txtArrived.setTextColor(Color.parseColor("#228C22"));
            } else {
                txtArrived.setTextColor(Color.RED);
            }

            return listItem;
        }
    }

    /**
     * The loop re-enables items 0 and 1 on each pass except at index 2, where it disables item 2.
     * With three or more items, 0 and 1 end enabled, 2 ends disabled, and any item past index 2
     * keeps the disabled state disableNavView left it in.
     */
    public void enableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            if (i == 2) {
                bottomNavigationView.getMenu().getItem(2).setEnabled(false);
                continue;
            }
            bottomNavigationView.getMenu().getItem(0).setEnabled(true);
            bottomNavigationView.getMenu().getItem(1).setEnabled(true);
        }
    }

    /**
     * Locks every item while a load runs, so the user cannot switch destinations until the
     * callback unlocks them.
     */
    public void disableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            bottomNavigationView.getMenu().getItem(i).setEnabled(false);
        }
    }

    /**
     * Reached from the query's failure branch, after navigation is unlocked and the overview
     * button is hidden.
     */
    public void failureLoadAttendance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.error);
        builder.setTitle(R.string.loading_attendance_error_txt);
        builder.setMessage(R.string.loading_error_msg_txt);
        builder.setCancelable(false); // disable touch outside to cancel the dialog

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    // Dialog shown once while attendance tracking is not yet available
    public void showUnavailableError() {

        if (dialogShown) {
            return;
        }

        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.error);
        builder.setTitle(R.string.unavailable_txt);
        builder.setMessage(R.string.unavailable_msg_track_txt);
        builder.setCancelable(false); // disable touch outside to cancel the dialog

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Kept in dialog so the tick can dismiss it once the availability time arrives.
        dialog = builder.show();
    }

}
