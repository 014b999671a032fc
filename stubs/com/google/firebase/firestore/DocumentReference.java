// Stand-in for Firestore's Android client: one document of the JSON data file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

import org.json.JSONObject;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection, id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /** A missing document gives a snapshot whose fields are all null. */
    public Task<DocumentSnapshot> get() {
        try {
            JSONObject documents = firestore.read().optJSONObject(collection);
            return Tasks.forResult(new DocumentSnapshot(id, documents == null ? null : documents.optJSONObject(id)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Merges the fields into the document, creating it where it is missing, and writes the file back. */
    public Task<Void> set(Map<String, Object> fields, SetOptions options) {
        try {
            JSONObject data = firestore.read();
            if (!data.has(collection)) {
                data.put(collection, new JSONObject());
            }
            JSONObject documents = data.getJSONObject(collection);
            if (!documents.has(id)) {
                documents.put(id, new JSONObject());
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                documents.getJSONObject(id).put(field.getKey(), field.getValue());
            }
            firestore.write(data);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
