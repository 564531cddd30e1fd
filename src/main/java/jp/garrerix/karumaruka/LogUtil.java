/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package jp.garrerix.karumaruka;

import android.util.Log;

public class LogUtil {

    private static final String Tag = "karumaruka";

    public static void log(String message) {
        Log.d(Tag, message);
    }
}
