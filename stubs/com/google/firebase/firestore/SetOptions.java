// Stand-in for Firestore's Android client: the merge option of DocumentReference.set.
package com.google.firebase.firestore;

public class SetOptions {

    private SetOptions() {}

    public static SetOptions merge() {
        return new SetOptions();
    }
}
