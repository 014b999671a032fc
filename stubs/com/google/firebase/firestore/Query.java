// Stand-in for Firestore's Android client: a query over one collection of the JSON data file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final String whereField, orderField;
    private final Object whereValue;

    Query(FirebaseFirestore firestore, String collection, String whereField, Object whereValue, String orderField) {
        this.firestore = firestore;
        this.collection = collection;
        this.whereField = whereField;
        this.whereValue = whereValue;
        this.orderField = orderField;
    }

    /**
     * A second whereEqualTo replaces the earlier filter in this stub, whereas Firestore combines
     * chained filters.
     */
    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collection, field, value, orderField);
    }

    /**
     * A second orderBy likewise replaces the first, where Firestore would add a secondary
     * ordering.
     */
    public Query orderBy(String field) {
        return new Query(firestore, collection, whereField, whereValue, field);
    }

    /** Reads the file on every call; documents come in document-id order unless orderBy is given. */
    public Task<QuerySnapshot> get() {
        // The returned task is already complete when get returns, unlike Firestore's, which
        // completes asynchronously.
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        try {
            JSONObject data = firestore.read().optJSONObject(collection);
            List<String> ids = new ArrayList<>();
            for (Iterator<String> keys = data == null ? new JSONObject().keys() : data.keys(); keys.hasNext(); ) {
                ids.add(keys.next());
            }
            Collections.sort(ids);
            for (String id : ids) {
                QueryDocumentSnapshot document = new QueryDocumentSnapshot(id, data.getJSONObject(id));
                if ((whereField == null || Objects.equals(document.get(whereField), whereValue))
                        && (orderField == null || document.get(orderField) != null)) {
                    documents.add(document);
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        if (orderField != null) {
            Collections.sort(documents, new Comparator<DocumentSnapshot>() {
                @Override
                public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                    Object x = a.get(orderField), y = b.get(orderField);
                    if (x instanceof Number && y instanceof Number) {
                        return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                    }
                    return x.toString().compareTo(y.toString());
                }
            });
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
