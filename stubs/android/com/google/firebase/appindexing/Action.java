// Stand-in for Firebase App Indexing's Action: a plain record of what was built.
package com.google.firebase.appindexing;

public final class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
