// Stand-in for Firestore's Android client: a small working document store over the JSON file
// {collection: {documentId: {field: value}}} named by the system property "firestore.data".
package com.google.firebase.firestore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class FirebaseFirestore {

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    /** Reads the whole data file; an unreadable file throws, as an unreachable server fails. */
    JSONObject read() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    void write(JSONObject data) throws Exception {
        Files.write(file().toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private File file() {
        return new File(System.getProperty("firestore.data"));
    }
}
