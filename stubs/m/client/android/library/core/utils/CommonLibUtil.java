/*
 * Replacement of the hybrid-app framework's CommonLibUtil: only the members this app uses.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import m.client.android.library.core.common.MorpheusApplication;

public class CommonLibUtil {

    private static final HashMap<String, String> variables = new HashMap<String, String>();

    /** Values kept for the process. */
    public static String getVariable(String name) {
        return variables.get(name);
    }

    public static void setVariable(String name, String value) {
        variables.put(name, value);
    }

    /** Values kept in the app's preferences when persistent is true. */
    public static String getVariable(String name, boolean persistent) {
        return persistent ? preferences().getString(name, null) : getVariable(name);
    }

    public static void setVariable(String name, String value, boolean persistent) {
        if (persistent) {
            preferences().edit().putString(name, value).apply();
        } else {
            setVariable(name, value);
        }
    }

    /** Sets the activity's transition; 0, 0 is none. */
    public static void setDefaultTabAnimation(int enterAnim, int exitAnim, String type, Activity activity) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    private static SharedPreferences preferences() {
        return MorpheusApplication.getContext().getSharedPreferences("CommonLibVariables", Context.MODE_PRIVATE);
    }
}
