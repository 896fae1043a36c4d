/*
 * Passes the tag and message to Android's Log.d.
 */
package com.parse.facebook;

import android.util.Log;

/**
 * Stand-in for the Parse SDK's bundled Facebook Util, which no package registry serves: only the
 * debug log that the app calls.
 */
public final class Util {

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

}
