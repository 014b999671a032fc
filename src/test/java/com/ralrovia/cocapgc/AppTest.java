package com.ralrovia.cocapgc;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity on data written for the Firestore stand-in, and reads what it shows. */
abstract class AppTest {
    // Document ids run a0..a3, index order is a0, a2, a1, a3; a0 is not listed.
    static final String DATA = "{'attendance_data': {"
            + "'a0': {'index': 0, 'name': 'Desk', 'has_arrived': true, 'parking_area': 'VIP Parking'},"
            + "'a1': {'index': 2, 'name': 'Ann Lee', 'has_arrived': false, 'parking_area': 'Guest Parking'},"
            + "'a2': {'index': 1, 'name': 'Bob Tan', 'has_arrived': true, 'parking_area': 'Unknown Parking'},"
            + "'a3': {'index': 3, 'name': 'Joanna Ng', 'has_arrived': false, 'parking_area': 'VVIP Parking'}},"
            + "'Documents': {'vehicle_label': {'guest_parking': 'https://labels.test/guest.pdf',"
            + "'visitor_parking': 'https://labels.test/visitor.pdf', 'vip_parking': 'https://labels.test/vip.pdf',"
            + "'vvip_parking': 'https://labels.test/vvip.pdf?v=2&t=1'}}}";

    File data;
    ActivityController<MainActivity> controller;

    /** Writes json (null: no readable data file, as an unreachable server) and starts the app. */
    MainActivity start(String json, Intent intent) throws Exception {
        data = File.createTempFile("firestore", ".json");
        data.deleteOnExit();
        if (json == null) {
            data.delete();
        } else {
            Files.write(data.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("firestore.data", data.getPath());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects a navigation item and creates its screen, whose first query is then still pending. */
    static void select(MainActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    static void open(MainActivity activity, int itemId) {
        select(activity, itemId);
        idle();
    }

    /** has_arrived of an attendance_data document, as the data file now holds it. */
    boolean arrived(String id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("attendance_data").getJSONObject(id).getBoolean("has_arrived");
    }

    /** Which of the four navigation items are enabled, as "0101". */
    static String enabledItems(MainActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        String items = "";
        for (int i = 0; i < 4; i++) {
            items += navigation.getMenu().getItem(i).isEnabled() ? "1" : "0";
        }
        return items;
    }

    /** The view of listed row i, the header left aside. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i + 1, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String toastText() {
        return text(ShadowToast.getLatestToast().getView(), R.id.txtToast);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Presses OK on the latest dialog, then checks that no dialog is left showing. */
    static void pressOkLeavesNoDialog() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }
}
