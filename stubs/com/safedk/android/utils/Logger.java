// Stand-in for SafeDK's Logger: d(...) writes its messages to logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String... messages) {
        Log.d("SafeDK", String.join(" ", messages));
    }
}
