// Plain stand-in for the Firebase crash reporting service, which can't be reached here: each
// report goes to android.util.Log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
