/*
 * Replacement of the hybrid-app framework's Logger: logs to android.util.Log.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
