// Stand-in for Firebase App Indexing's FirebaseAppIndex: keeps each update batch instead of sending it.
package com.google.firebase.appindexing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public final List<Indexable[]> updates = new CopyOnWriteArrayList<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update(Indexable... indexables) {
        updates.add(indexables);
    }
}
