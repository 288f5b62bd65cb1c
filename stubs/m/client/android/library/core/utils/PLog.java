/*
 * Replacement of the hybrid-app framework's PLog: logs to android.util.Log.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void printTrace(Exception e) {
        Log.e("PLog", Log.getStackTraceString(e));
    }
}
