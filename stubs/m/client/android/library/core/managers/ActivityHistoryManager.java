/*
 * Replacement of the hybrid-app framework's ActivityHistoryManager: only the members this app uses.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.managers;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The framework's live activities, oldest first. AbstractActivity enters itself when created and
 * leaves when destroyed.
 */
public class ActivityHistoryManager {

    private static ActivityHistoryManager instance = null;

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    public static ActivityHistoryManager getInstance() {
        if (instance == null) {
            instance = new ActivityHistoryManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The newest live activity, or null. */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
