/*
 * Robolectric tests of the page-to-native bridge on the main screen. Each test launches the app
 * through StartApp and calls one of three things: the ExtendWNInterface registered as
 * "WNInterface", the PermissionManager singleton or the InterfaceManager singleton. The native
 * answer is read as the last javascript: URL the WebView loaded. Permission flows go through
 * answer, which sets the grant state and rationale flags on the shadows before it feeds
 * onRequestPermissionsResult. The results the activity gets and the state it can re-check
 * therefore agree.
 */
package com.telnovan.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.telnovan.ssm.implementation.ExtendWNInterface;
import com.telnovan.ssm.manager.InterfaceManager;
import com.telnovan.ssm.manager.PermissionManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * This single permission is denied to make the full set incomplete. permissionRegister with 3
     * asks for it, as the piece test asserts.
     */
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * Its shadow holds the grant state that every check in these tests reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The native side answers the page by loading javascript: URLs, so the last one is the latest
     * answer.
     */
    private static String lastUrl(BaseActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private static ExtendWNInterface bridge(BaseActivity activity) {
        // The name must match the name under which the activity registers the interface.
        return (ExtendWNInterface) shadowOf(activity.getWebView()).getJavascriptInterface("WNInterface");
    }

    /** The user's answer in the system dialog, given for every permission asked. */
    private void answer(BaseActivity activity, boolean grant, boolean askAgain) {
        // This needs an earlier request from the activity; with none, request is null and the next
        // lines throw.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        for (String permission : request.requestedPermissions) {
            // A denial with askAgain false leaves no rationale, which the code under test reports
            // as "don't ask again".
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The request code is passed back unchanged, so the activity routes the result to the flow
        // that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void pageRunsBridgeMethodsByName() throws Exception {
        // The ID is set before launch because the bridge reads it from the system settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        ExtendWNInterface bridge = bridge(StartApp.launch());

        // execute picks the method by its name and takes its arguments as a JSON array string,
        // here one string "abc".
        assertEquals("I received [abc]", bridge.execute("exWNTestReturnString", "[\"abc\"]"));
        assertEquals("device-7", bridge.execute("exWNGetAndroidID", "[]"));
    }

    @Test
    public void permissionCheckAnswersForTheWholeSet() {
        BaseActivity activity = StartApp.launch();
        // One denied permission is enough for the whole set to answer NO.
        shadowOf(app).denyPermissions(CAMERA);
        bridge(activity).NA_PermissionCheck();
        assertEquals("javascript:JS_PermissionCheck(\"NO\")", lastUrl(activity));

        shadowOf(app).grantPermissions(ExtendWNInterface.PERMISSIONS);
        bridge(activity).NA_PermissionCheck();
        assertEquals("javascript:JS_PermissionCheck(\"YES\")", lastUrl(activity));
        // A check only reads the state; it never shows the system dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionRegiAsksTheSystemAndAnswersItsResult() {
        BaseActivity activity = StartApp.launch();
        shadowOf(app).grantPermissions(ExtendWNInterface.PERMISSIONS);
        bridge(activity).NA_PermissionRegi();
        // With everything already granted, registering answers YES at once, without asking.
        assertEquals("javascript:JS_PermissionRegister(\"YES\")", lastUrl(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(CAMERA);
        bridge(activity).NA_PermissionRegi();
        // Asking for the whole set uses the PERMISSION_ALL request code.
        assertEquals(PermissionManager.PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, true, true);
        assertEquals("javascript:JS_PermissionRegister(\"YES\")", lastUrl(activity));
        answer(activity, false, true);
        assertEquals("javascript:JS_PermissionRegister(\"NO\")", lastUrl(activity));
        answer(activity, false, false);
        // A denial with no rationale gives a two-argument answer.
        assertEquals("javascript:JS_PermissionRegister(\"NO_DONT_ASK\",\"NO_DONT_ASK\")", lastUrl(activity));
    }

    @Test
    public void appSettingOpensThisAppsDetailsScreen() {
        BaseActivity activity = StartApp.launch();
        bridge(activity).NA_AppSetting();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's own package.
        assertEquals("package:com.telnovan.ssm", settings.getDataString());
    }

    @Test
    public void permissionManagerChecksOnePermission() {
        BaseActivity activity = StartApp.launch();
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // With the permission denied and a rationale shown, the single check answers NO.
        PermissionManager.getInstance().permissionCheck(activity, 3);
        assertEquals("javascript:JS_PermissionCheck_piece(\"NO\")", lastUrl(activity));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        PermissionManager.getInstance().permissionCheck(activity, 3);
        // The same denial without a rationale reads as NO_DONT_ASK.
        assertEquals("javascript:JS_PermissionCheck_piece(\"NO_DONT_ASK\")", lastUrl(activity));

        shadowOf(app).grantPermissions(CAMERA);
        PermissionManager.getInstance().permissionCheck(activity, 3);
        assertEquals("javascript:JS_PermissionCheck_piece(\"YES\")", lastUrl(activity));
    }

    @Test
    public void permissionManagerRegistersOnePermissionAndAnswersTheResult() {
        BaseActivity activity = StartApp.launch();
        // Never asked: the system shows no rationale, yet it is asked.
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        PermissionManager.getInstance().permissionRegister(activity, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A single permission is asked under PERMISSION_PIECE, so its result reaches the _piece
        // callback.
        assertEquals(PermissionManager.PERMISSION_PIECE, request.requestCode);
        assertEquals(CAMERA, request.requestedPermissions[0]);
        answer(activity, false, true);
        assertEquals("javascript:JS_PermissionRegister_piece(\"NO\")", lastUrl(activity));
        answer(activity, false, false);
        assertEquals("javascript:JS_PermissionRegister_piece(\"NO_DONT_ASK\")", lastUrl(activity));
        answer(activity, true, true);
        assertEquals("javascript:JS_PermissionRegister_piece(\"YES\")", lastUrl(activity));
    }

    @Test
    public void interfaceManagerCallsPageFunctions() throws Exception {
        BaseActivity activity = StartApp.launch();
        InterfaceManager calls = InterfaceManager.getInstance();

        calls.loadUrl(activity, "fn", "say \"hi\"");
        // Quotes inside a string argument are escaped with backslashes, so the call stays valid
        // JavaScript.
        assertEquals("javascript:fn(\"say \\\"hi\\\"\")", lastUrl(activity));
        calls.loadUrl(activity, "fn", "a", "b", "c", "d");
        // Each string argument is quoted and the arguments are joined by commas.
        assertEquals("javascript:fn(\"a\",\"b\",\"c\",\"d\")", lastUrl(activity));
        calls.loadUrl(activity, "fn", "a", new JSONObject("{\"k\":1}"));
        // A JSONObject argument goes in as its JSON text, without quotes.
        assertEquals("javascript:fn(\"a\",{\"k\":1})", lastUrl(activity));
        calls.currentMPWebViewLoadUrl(activity, "fn", "a");
        assertEquals("javascript:fn(\"a\")", lastUrl(activity));
    }

    @Test
    public void rotationTellsThePageWithoutRecreatingTheScreen() {
        ActivityController<BaseActivity> controller = StartApp.open();
        BaseActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation change goes through the controller, the same path a rotation takes.
        controller.configurationChange(landscape);

        // The same instance proves the screen was not recreated.
        assertSame(activity, controller.get());
        assertEquals("javascript:exWNConfigurationChanged()", lastUrl(activity));
    }

    @Test
    public void bridgeHooksLeaveTheDefaultHandling() {
        BaseActivity activity = StartApp.launch();
        WebView webView = activity.getWebView();

        // false leaves the URL for the WebView to load itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        activity.onActivityResult(7, 1, null);
        // onActivityResult only logs here, under the empty tag, with the request code.
        assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(log -> log.msg.contains("requestCode => [ 7 ]")));
        // The back key needs both down and up events before the screen finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
