/*
 * Replacement of the hybrid-app framework's AbstractActivity.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.os.Bundle;

import m.client.android.library.core.managers.ActivityHistoryManager;

public abstract class AbstractActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHistoryManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHistoryManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
