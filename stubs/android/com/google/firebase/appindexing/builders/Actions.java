// Stand-in for Firebase App Indexing's Actions builders: builds a plain view Action.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {

    public static Action newView(String name, String url) {
        return new Action(name, url);
    }
}
