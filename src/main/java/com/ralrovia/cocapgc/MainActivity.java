/*
 * Shows one of three screens in the container view, chosen by the bottom navigation. The listener
 * builds a new fragment on each selection and replaces whatever the container holds, so no screen
 * instance is reused. The selection at the end of onCreate goes through that same listener to put
 * up the first screen.
 */
package com.ralrovia.cocapgc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts the three screens under the bottom navigation and opens on Update Attendance.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment;
                if (item.getItemId() == R.id.navigation_vehicle_label) {
                    fragment = VehicleLabelFragment.newInstance();
                } else if (item.getItemId() == R.id.navigation_track_attendance) {
                    fragment = TrackAttendanceFragment.newInstance();
                } else {
                    fragment = UpdateAttendanceFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                // Returning true lets the navigation mark the tapped item as selected.
                return true;
            }
        });
        // This must come after the listener is registered, because it is the listener that
        // attaches the first fragment.
        navigation.setSelectedItemId(R.id.navigation_update_attendance);
    }
}
