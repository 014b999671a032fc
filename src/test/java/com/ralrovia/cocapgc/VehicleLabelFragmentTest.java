/*
 * Tests the Vehicle Label screen. It shows a guest's parking area, picked by the activity's index
 * extra. It loads that area's label PDF in a WebView, as the viewer prefix followed by the
 * percent-encoded PDF URL. It also covers failed reads and WebView errors. Most tests go through
 * openVehicleLabel and then read the WebView's last loaded URL.
 */
package com.ralrovia.cocapgc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleLabelFragmentTest extends AppTest {

    /**
     * Expected at the start of every loaded URL, ahead of the encoded PDF address.
     */
    private static final String VIEWER = "https://docs.google.com/gview?embedded=true&url=";

    private MainActivity activity;

    /** Starts with the given "index" extra and opens Vehicle Label; returns its WebView after the PDF delay. */
    private WebView openVehicleLabel(int index, boolean readable) throws Exception {
        activity = start(DATA, new Intent().putExtra("index", index));
        if (!readable) {
            // Deleted before the screen opens, so its read of the record fails.
            data.delete();
        }
        open(activity, R.id.navigation_vehicle_label);
        // Runs 1.5 s of delayed main-looper tasks so the delayed PDF load has happened before the
        // URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity.findViewById(R.id.pdfView);
    }

    @Test
    public void showsParkingAreaAndEncodedPdfUrlForIndexExtra() throws Exception {
        WebView pdfView = openVehicleLabel(3, true);
        assertEquals("VVIP Parking", text(activity.findViewById(android.R.id.content), R.id.txtParkingArea));
        // The whole PDF URL is encoded, ':' as %3A, '/' as %2F, '?' as %3F, '=' as %3D and '&' as
        // %26, so its own query string stays inside the url parameter.
        assertEquals(VIEWER + "https%3A%2F%2Flabels.test%2Fvvip.pdf%3Fv%3D2%26t%3D1", shadowOf(pdfView).getLastLoadedUrl());
    }

    @Test
    public void unknownParkingTypeFallsBackToGuestParking() throws Exception {
        WebView pdfView = openVehicleLabel(2, true);
        // With index 2 the guest parking label is loaded.
        assertEquals(VIEWER + "https%3A%2F%2Flabels.test%2Fguest.pdf", shadowOf(pdfView).getLastLoadedUrl());
    }

    @Test
    public void failedRecordReadShowsLoadingError() throws Exception {
        openVehicleLabel(0, false);
        assertEquals(activity.getString(R.string.loading_error_txt), title(dialog()));
    }

    @Test
    public void failedLabelReadShowsPdfErrorAndEnablesNavigation() throws Exception {
        activity = start(DATA, null);
        select(activity, R.id.navigation_vehicle_label);
        // The file is deleted after the screen is created but before idle delivers its pending
        // query, so that read fails.
        data.delete();
        idle();
        assertEquals(activity.getString(R.string.pdf_error_msg), title(dialog()));
        // Navigation is re-enabled in the same 1101 pattern as after a successful load.
        assertEquals("1101", enabledItems(activity));
        pressOkLeavesNoDialog();
    }

    @Test
    public void onlyAMainFrameErrorShowsPdfError() throws Exception {
        WebView pdfView = openVehicleLabel(0, true);
        receiveError(pdfView, false);
        // A subresource error leaves the loading dialog as the latest one.
        assertEquals(activity.getString(R.string.loading_vehicle_label_txt), title(dialog()));
        receiveError(pdfView, true);
        // Only a main-frame error brings up the PDF error.
        assertEquals(activity.getString(R.string.pdf_error_msg), title(dialog()));
    }

    private void receiveError(WebView pdfView, final boolean mainFrame) {
        // The proxy answers isForMainFrame with mainFrame and every other call with the viewer
        // URI.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(VIEWER);
                    }
                });
        // Calls the screen's installed WebViewClient directly with a connection error, as the
        // WebView does on a failed load.
        shadowOf(pdfView).getWebViewClient().onReceivedError(pdfView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "offline";
            }
        });
    }
}
