/*
 * Stand-in for Firebase Analytics, an analytics service that is not served here: each event's name
 * and parameters are written to logcat under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Names go unchecked here, unlike Firebase, which drops events with invalid names.
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
