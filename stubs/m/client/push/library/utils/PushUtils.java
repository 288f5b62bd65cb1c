/*
 * Replacement of the push library's PushUtils: only the members this app uses.
 * The push library is not served by any registry.
 */
package m.client.push.library.utils;

import android.content.Context;

import m.client.android.library.core.managers.ActivityHistoryManager;

public class PushUtils {

    /** True while the app's main screen is alive. */
    public static boolean isRunningPushApps(Context context) {
        return ActivityHistoryManager.getInstance().getTopActivity() != null;
    }
}
