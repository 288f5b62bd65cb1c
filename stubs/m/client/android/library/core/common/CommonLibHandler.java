/*
 * Replacement of the hybrid-app framework's CommonLibHandler: only the members this app uses.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Holds the app's framework settings, read from the application's meta-data by processAppInit.
 */
public class CommonLibHandler {

    /** Extra of the main activity's intent: the page it loads first. */
    public static final String EXTRA_START_PAGE = "START_PAGE";
    /** Extra of the main activity's intent: the plug-in classes, separated by commas. */
    public static final String EXTRA_PLUGINS = "PLUGINS";

    private static CommonLibHandler instance = null;

    public String g_bDeployMode;
    /** Null until the app is started. */
    public String g_strExtWNIClassPackageName;
    public String g_preventionServer;
    public String g_debugHashForPrevention;
    public String g_debugVersionForPrevention;
    public String g_strAppSystemName;
    public String g_strPhoneNumber;
    public String g_strDeviceID;
    public String g_strAppID;

    public static CommonLibHandler getInstance() {
        if (instance == null) {
            instance = new CommonLibHandler();
        }
        return instance;
    }

    /**
     * Reads the settings into the fields, starts the main activity on the start page and finishes
     * the calling activity.
     */
    public void processAppInit(Activity activity) {
        Bundle settings;
        try {
            settings = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        g_bDeployMode = settings.getString("DeployMode");
        g_strExtWNIClassPackageName = settings.getString("ExtWNIClassPackageName");
        g_preventionServer = settings.getString("PreventionServer");
        g_debugHashForPrevention = settings.getString("DebugHashForPrevention");
        g_debugVersionForPrevention = settings.getString("DebugVersionForPrevention");
        g_strAppSystemName = settings.getString("AppSystemName");
        g_strAppID = settings.getString("AppID");
        g_strDeviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        Intent main = new Intent();
        main.setClassName(activity, settings.getString("MainActivity"));
        main.putExtra(EXTRA_START_PAGE, settings.getString("StartPage"));
        main.putExtra(EXTRA_PLUGINS, settings.getString("Plugins"));
        activity.startActivity(main);
        activity.finish();
    }
}
