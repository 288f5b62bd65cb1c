package com.telnovan.ssm.implementation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.telnovan.ssm.manager.InterfaceManager;
import com.telnovan.ssm.manager.PermissionManager;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 *
 * @Class Name : ExtendWNInterface.java
 * @Description : WNInterface의 실제 구현체 개발자 커스텀 구현을 위해 개발된이 클래스의
 * 메소드와 생성자를 활용하도록 한다.
 */
public class ExtendWNInterface extends InterfaceJavascript {

    String TAG = "HankooktireSsm";

    /**
     * Checked and requested as one set. A single missing entry makes every check in this class
     * report not granted.
     */
    public static String[] PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };

	/**
	 * @Method Name : ExtendWNInterface
	 * @Description : constructor, webview 인자를 받아 부모객체에서 초기화 진행하도록 한다.
	 */
    public ExtendWNInterface(AbstractActivity activity, WebView webview) {
        super(activity, webview);
    }

    /**
     *
     * @Method Name : exWNTestReturnString
     * @Description : JavaScriptInterface 테스트용 메소드
     */
    public String exWNTestReturnString(final String str) {
        return "I received [" + str + "]";
    }

    /**
     * @Method Name : extendShouldOverrideUrlLoading
     * @Description : WebViewClient의 OverrideUrlLoading 확장을 위해 구현한 메소드 hook형태로 처리된다.
     * @see m.client.android.library.core.view.AbstractWebViewClient
     */
    public int extendShouldOverrideUrlLoading(WebView view, String url){
        PLog.d(TAG, "extendShouldOverrideUrlLoading >>>>>>>> [url:" + url + ']');
    	// Logs only and returns -1 for every URL.
    	return -1;
    }

    /**
     * @Method Name : onExtendPageStarted
     * @Description : WebViewClient의 onPageStarted 확장을 위해 구현한 메소드로 hook형태로 처리된다.
     * @see m.client.android.library.core.view.AbstractWebViewClient
     */
    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
        PLog.i(TAG, ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!  url :" + url);
    }

    /**
     * @Method Name : onExtendPageFinished
     * @Description : WebViewClient의 onPageFinished 확장을 위해 구현한 메소드로 hook형태로 처리된다.
     * @see m.client.android.library.core.view.AbstractWebViewClient
     */
    public void onExtendPageFinished(WebView view, String url) {
        PLog.i(TAG, ">>> 여기는 ExtendWNInterface onPageFinished!!! url:" + url);
    }

    /**
     * @Method Name : extendShouldOverrideKeyEvent
     * @Description : KeyEvent 처리 확장을 위해 구현한 메소드
     * hook형태로 처리된다.
     */
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event){
        PLog.i(TAG, ">>> 여기는 extendShouldOverrideKeyEvent event:" + event);
        // Always returns false for every key event.
        return false;
    }


    /**
     * @Method Name : onExtendActivityResult
     * @Description : ActivityResult 확장을 위해 구현한 메소드로 hook형태로 처리된다.
     */
    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        PLog.i("", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!  requestCode => [ " + requestCode + " ], resultCode => [ " + resultCode + " ]" );
    }

    public void NA_PermissionRegi(){
        // If anything is missing, the page gets no answer here. The system dialog result comes
        // back in BaseActivity.onRequestPermissionsResult under PERMISSION_ALL, which calls
        // JS_PermissionRegister. Otherwise YES is sent at once.
        if(!hasPermissions(callerObject, PERMISSIONS)){
            NA_PermissionRegister();
        } else {
            InterfaceManager.getInstance().loadUrl(callerObject,"JS_PermissionRegister","YES");
        }
    }

    public void NA_PermissionCheck(){
        if(!hasPermissions(callerObject, PERMISSIONS)){
            // Only reports state to the page and never opens a request dialog.
            InterfaceManager.getInstance().loadUrl(callerObject,"JS_PermissionCheck","NO");
        } else {
            InterfaceManager.getInstance().loadUrl(callerObject,"JS_PermissionCheck","YES");
        }
    }

    /**
     * Returns true when the activity or array is null. Returns false at the first permission not
     * granted. The rationale check only picks the log line.
     */
    public boolean hasPermissions(Activity act, String... permissions) {
        if(act!= null && permissions != null) {
            for(String permission: permissions) {
                if(ActivityCompat.checkSelfPermission(act, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            act, permission)) {
                        Log.i("GLOBAL_LOG_TAG","permission not don't ask");
                    } else {
                        Log.i("GLOBAL_LOG_TAG","permission don't ask");
                    }
                    Log.i("GLOBAL_LOG_TAG","permission = " + permission);
                    return false;
                }
            }
        }
        return true;
    }

    public void NA_PermissionRegister() {
        Log.i("GLOBAL_LOG_TAG", "NA_PermissionRegister");

        if(!hasPermissions(callerObject, PERMISSIONS)){
            // The request code ties the result to BaseActivity.onRequestPermissionsResult.
            ActivityCompat.requestPermissions(callerObject, PERMISSIONS, PermissionManager.PERMISSION_ALL);
        }
    }

    public void NA_AppSetting() {
        // Opens the system details screen for this app's package, where the user can grant
        // permissions after choosing don't ask again.
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + callerObject.getPackageName()));
        appSettingsIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the settings screen start as its own task.
        appSettingsIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        callerObject.startActivity(appSettingsIntent);
    }

    public String exWNGetAndroidID(){
        // Per-device value that Settings.Secure returns as a string.
        return Settings.Secure.getString(callerObject.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void wnCBSecurityKeyboard(Intent data) {

    }

}
