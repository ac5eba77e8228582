package com.zalnozo.flashalert.ultis;

import android.util.Log;

/**
 * Thin wrapper so every app log line shares one tag.
 */
public class Logcat {

    /**
     * Debug log under the "TEST" tag.
     */
    public static void v(String msg) {
        Log.d("TEST", msg);
    }
}
