/*
 * Shows the parking label PDF for one attendance record. onCreateView sets up the WebView and
 * reads an "index" extra from the host activity's intent. It then locks the bottom navigation and
 * starts loadStatus. loadStatus fetches all attendance_data documents, takes the one at that
 * index, shows its parking_area and calls loadPDF. loadPDF maps that area to a field of the
 * vehicle_label document and opens the field's URL through an embedded online document viewer.
 * Progress dialogs cover each step, and navigation is unlocked when the page finishes or either
 * load fails.
 */
package com.ralrovia.cocapgc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VehicleLabelFragment extends Fragment  {

    //Initialize Layout Variables
    private TextView txtParkingArea;
    /**
     * Shows the PDF; its CallBack client closes the PDF dialog and unlocks navigation when the
     * page finishes or fails.
     */
    private WebView pdfView;
    /**
     * Belongs to the host activity, not to this fragment's layout, so the activity must contain
     * R.id.navigation.
     */
    public BottomNavigationView bottomNavigationView;

    //Initialize Variables
    private int getIndex;
    /**
     * Holds the parking_area of the selected attendance document. loadStatus sets it and loadPDF
     * reads it, so loadPDF must run only after loadStatus has succeeded.
     */
    private String getVehLabel;
    private Intent intent;
    /**
     * accountLoading covers the attendance query and progressLoading covers the PDF load;
     * onDestroy cancels whichever is still open.
     */
    ProgressDialog accountLoading, progressLoading;
    /**
     * Names the field of the vehicle_label document that holds the URL for the current parking
     * area.
     */
    private String parkingField;

    //Firebase Variables
    private FirebaseFirestore db;

    private String url;

    public static VehicleLabelFragment newInstance() {
        return new VehicleLabelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.vehicle_label_fragment, container, false);

        //Initialize Firebase Firestore
        db = FirebaseFirestore.getInstance();

        //Initialize Layout Variables
        txtParkingArea = view.findViewById(R.id.txtParkingArea);
        pdfView = view.findViewById(R.id.pdfView);
        bottomNavigationView = getActivity().findViewById(R.id.navigation);

        //Enables Java Script to load a Web Page to View a PDF Document
        pdfView.getSettings().setJavaScriptEnabled(true);
        pdfView.getSettings().setBuiltInZoomControls(true);
        pdfView.getSettings().setDisplayZoomControls(false);
        pdfView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        pdfView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        pdfView.getSettings().setLoadWithOverviewMode(true);
        pdfView.setInitialScale(100);
        // Keeps every link inside this WebView and drives the dialog and navigation state from
        // page events.
        pdfView.setWebViewClient(new CallBack());

        //Receive the index from the activity's intent
        intent = getActivity().getIntent();
        // Gives the position of the document within the attendance_data query result, or 0 when
        // the extra is absent.
        getIndex = intent.getIntExtra("index", 0);

        //Disable Navigation View while loading
        disableNavView();

        //Loads the status of the current vehicle
        loadStatus();

        return view;
    }

    /**
     * The first of two chained queries: it shows the account dialog, reads the whole
     * attendance_data collection, and on success hands off to loadPDF.
     */
    public void loadStatus () {
        //Shows loading message
        showLoadingAccount();

        //Receives status of the current vehicle from the database
        db.collection("attendance_data")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The fragment may have left its activity (rotation) while the query ran.
                        if (!isAdded()) {
                            // Returning early avoids creating dialogs or touching views once the
                            // fragment has no activity.
                            return;
                        }
                        if (task.isSuccessful()) {
                            if (accountLoading != null) {
                                accountLoading.cancel();
                            }
                            // The index applies to the order in which the query returns documents;
                            // for example, index 2 picks the third document returned.
                            getVehLabel = (String) task.getResult().getDocuments().get(getIndex).get("parking_area");
                            txtParkingArea.setText(getVehLabel);
                            pdfView.setVisibility(View.VISIBLE);
                            // The PDF dialog opens before loadPDF starts and is closed later by
                            // CallBack.onPageFinished or showErrorLoadingPDF.
                            showLoadingPDF();
                            loadPDF();
                        } else {
                            if (accountLoading != null) {
                                accountLoading.cancel();
                            }
                            // Only the attendance-query failure path reaches this; it shows an
                            // error and unlocks navigation.
                            failureLoadProgress();
                        }
                    }
                });
    }

    public void showLoadingAccount() {
        accountLoading = new ProgressDialog(getActivity());
        accountLoading.setTitle(R.string.loading_acc_txt);
        accountLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        accountLoading.setCancelable(false);
        accountLoading.show();
    }

    /**
     * Enables items 0, 1 and 3 and keeps item 2 disabled, so the menu needs at least four items.
     * With four items, passes i = 0, 1 and 3 each enable the same three items, and pass i = 2
     * disables item 2.
     */
    public void enableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            if (i == 2) {
                bottomNavigationView.getMenu().getItem(2).setEnabled(false);
            } else {
                bottomNavigationView.getMenu().getItem(0).setEnabled(true);
                bottomNavigationView.getMenu().getItem(1).setEnabled(true);
                bottomNavigationView.getMenu().getItem(3).setEnabled(true);
            }
        }
    }

    public void disableNavView() {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            bottomNavigationView.getMenu().getItem(i).setEnabled(false);
        }
    }

    /**
     * Navigation is unlocked right after the error dialog is shown, so the user can leave without
     * retrying.
     */
    public void failureLoadProgress() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setIcon(R.drawable.error);
        alertDialog.setTitle(R.string.loading_error_txt);
        alertDialog.setMessage(R.string.loading_error_msg_txt);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
        enableNavView();
    }

    /**
     * The second query reads the vehicle_label document, picks a URL field from getVehLabel and
     * loads it into the WebView after a delay.
     */
    public void loadPDF () {
        db.collection("Documents").document("vehicle_label")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<DocumentSnapshot> task) {
                        if (!isAdded()) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            // For example, "VIP Parking" selects vip_parking, and any label not
                            // listed here falls back to guest_parking.
                            if (getVehLabel.equals("Guest Parking")) {
                                parkingField = "guest_parking";
                            } else if (getVehLabel.equals("Visitor Parking")) {
                                parkingField = "visitor_parking";
                            } else if (getVehLabel.equals("VIP Parking")) {
                                parkingField = "vip_parking";
                            } else if (getVehLabel.equals("VVIP Parking")) {
                                parkingField = "vvip_parking";
                            } else {
                                parkingField = "guest_parking";
                            }
                            // The Handler is tied to the thread running this callback, and the URL
                            // is read and loaded 1500 ms later on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    url = (String) task.getResult().get(parkingField);
                                    try {
                                        // Encoding lets the stored address travel as the url query
                                        // parameter of the viewer address; for example, ':' and
                                        // '/' become %3A and %2F.
                                        url = URLEncoder.encode(url, "UTF-8");
                                        pdfView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1500);
                        } else {
                            showErrorLoadingPDF();
                        }
                    }
                });
    }

    public void showLoadingPDF () {
        progressLoading = new ProgressDialog(getActivity());
        progressLoading.setTitle(R.string.loading_vehicle_label_txt);
        progressLoading.setMessage(getContext().getResources().getString(R.string.loading_msg_txt));
        progressLoading.setCancelable(false);
        progressLoading.show();
    }

    /**
     * Called both when the vehicle_label query fails and when the WebView's main frame fails; it
     * closes the PDF dialog and unlocks navigation first.
     */
    public void showErrorLoadingPDF () {
        if (progressLoading != null) {
            progressLoading.cancel();
        }
        enableNavView();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setIcon(R.drawable.error);
        alertDialog.setTitle(R.string.pdf_error_msg);
        alertDialog.setMessage(R.string.vehLabel_error_msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (accountLoading != null) {
            accountLoading.cancel();
        }
        if (progressLoading != null) {
            progressLoading.cancel();
        }
    }

    private class CallBack extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the system from handing the link to another app, so navigation
            // stays in pdfView.
            pdfView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script of a loaded page leaves the page as it is.
            if (!request.isForMainFrame()) {
                return;
            }
            pdfView.loadUrl("");
            showErrorLoadingPDF();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs when the viewer page has loaded, ending the PDF dialog that loadStatus opened.
            if (progressLoading != null) {
                progressLoading.cancel();
            }
            enableNavView();
        }
    }
}
