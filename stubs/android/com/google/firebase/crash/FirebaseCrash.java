// Stand-in for Firebase Crash Reporting: logs messages instead of sending them.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void log(String message) {
        Log.w("FirebaseCrash", message);
    }
}
