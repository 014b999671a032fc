// Stand-in for Firestore's Android client: the fields of one document as read from the JSON data file.
package com.google.firebase.firestore;

import org.json.JSONObject;

public class DocumentSnapshot {
    private final String id;
    private final JSONObject fields;

    DocumentSnapshot(String id, JSONObject fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        Object value = fields == null ? null : fields.opt(field);
        return value == JSONObject.NULL ? null : value;
    }
}
