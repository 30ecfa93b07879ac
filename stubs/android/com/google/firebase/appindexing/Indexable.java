// Stand-in for Firebase App Indexing's Indexable: a plain record of what was built.
package com.google.firebase.appindexing;

public final class Indexable {
    public final String name;
    public final String text;
    public final String url;

    public Indexable(String name, String text, String url) {
        this.name = name;
        this.text = text;
        this.url = url;
    }
}
