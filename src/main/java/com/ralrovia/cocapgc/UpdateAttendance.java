/*
 * Holds a guest's full name and an arrival-status string, set by the constructor and returned by
 * the two getters.
 */
package com.ralrovia.cocapgc;

public class UpdateAttendance {
    String fullName;
    String arrived;

    public UpdateAttendance(String fullName, String arrived) {
        this.fullName = fullName;
        this.arrived = arrived;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getArrived() {
        return this.arrived;
    }
}
