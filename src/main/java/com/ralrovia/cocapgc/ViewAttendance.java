/*
 * Holds one attendance entry's full name and arrival value as strings, read through two getters.
 */
package com.ralrovia.cocapgc;

public class ViewAttendance {
    String fullName, arrived;

    public ViewAttendance(String fullName, String arrived) {
        this.fullName = fullName;
        this.arrived = arrived;
    }

    public String getFullName() {
        return fullName;
    }

    public String getArrived() {
        return arrived;
    }
}
