/*
 * Checks what startup leaves behind. StartApp.open follows Startup to the main screen, and
 * finishLoading plays the WebView's page load. The test then checks four things: the start page,
 * the first notification call, both registered bridge interfaces and the values left in the
 * CommonLibHandler singleton. It also reads the packaged start page to check that it defines every
 * function the native side calls by name.
 */
package com.telnovan.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.telnovan.ssm.implementation.ExtendWNInterface;

import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.library.plugin.prevention.WNInterfacePrevention;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startupOpensTheMainScreenOnTheStartPageWithTheSettings() throws Exception {
        // The ID is set before launch, so the value that startup stores in g_strDeviceID can be
        // matched.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");

        BaseActivity activity = StartApp.open().get();
        // finishLoading returns the page the screen loaded first, before any javascript: calls.
        assertEquals("file:///android_asset/www/main.html", StartApp.finishLoading(activity));

        ShadowWebView webView = shadowOf(activity.getWebView());
        // Once the page has finished loading, the screen calls onReceiveNotification with a JSON
        // object.
        assertTrue(webView.getLastLoadedUrl().startsWith("javascript:onReceiveNotification({"));
        assertTrue(webView.getJavascriptInterface("WNInterface") instanceof ExtendWNInterface);
        assertTrue(webView.getJavascriptInterface("WNInterfacePrevention") instanceof WNInterfacePrevention);

        // A singleton, so these values stay set for every later test in the same process.
        CommonLibHandler settings = CommonLibHandler.getInstance();
        assertEquals("release", settings.g_bDeployMode);
        assertEquals(ExtendWNInterface.class.getName(), settings.g_strExtWNIClassPackageName);
        assertEquals("http://localhost:8090", settings.g_preventionServer);
        assertEquals("com.telnovan.ssm", settings.g_strAppID);
        assertEquals("SSM", settings.g_strAppSystemName);
        assertEquals("device-7", settings.g_strDeviceID);

        // The start page defines each function that the native side calls.
        try (InputStream page = activity.getAssets().open("www/main.html")) {
            String html = new String(page.readAllBytes(), "UTF-8");
            for (String function : new String[] {"onReceiveNotification", "onReceiveAndroidNotification",
                    "JS_PermissionCheck", "JS_PermissionCheck_piece", "JS_PermissionRegister",
                    "JS_PermissionRegister_piece", "exWNConfigurationChanged", "cbCheck"}) {
                // The function name is the failure message, so a failing run names the function
                // that is missing.
                assertTrue(function, html.contains("function " + function + "("));
            }
        }
    }
}
