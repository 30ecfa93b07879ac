// Stand-in for Firebase App Indexing's FirebaseUserActions: keeps started and ended actions instead of sending them.
package com.google.firebase.appindexing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public final List<Action> started = new CopyOnWriteArrayList<>();
    public final List<Action> ended = new CopyOnWriteArrayList<>();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
        started.add(action);
    }

    public void end(Action action) {
        ended.add(action);
    }
}
