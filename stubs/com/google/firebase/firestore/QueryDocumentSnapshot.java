// Stand-in for Firestore's Android client: a document that a query returned.
package com.google.firebase.firestore;

import org.json.JSONObject;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, JSONObject fields) {
        super(id, fields);
    }
}
