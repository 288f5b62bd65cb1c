/*
 * Replacement of the hybrid-app framework's Application base class.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.common;

import android.app.Application;
import android.content.Context;

public class MorpheusApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /** The running application, for framework parts that are given no context. */
    public static Context getContext() {
        return context;
    }
}
