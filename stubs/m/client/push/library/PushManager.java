/*
 * Replacement of the push library's PushManager: only the members this app uses.
 * The push library is not served by any registry.
 */
package m.client.push.library;

import android.content.Context;
import android.content.SharedPreferences;

public class PushManager {

    /** The push preferences. */
    public static final String PREFERENCES = "PushPreferences";

    private static PushManager instance = null;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Keeps the last payload in the push preferences. */
    public void setPushJsonData(Context context, String json) {
        preferences(context).edit().putString("JSON", json).apply();
    }

    /**
     * The launcher badge is the device's: this plain stand-in keeps the count in the push
     * preferences.
     */
    public void setDeviceBadgeCount(Context context, String count) {
        preferences(context).edit().putString("BADGE", count).apply();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
