package com.telnovan.ssm.manager;

import android.app.Activity;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

/**
 * Android에서 JS을 호출하는 기능.
 */
public class InterfaceManager {

    private static InterfaceManager mJavaScriptCallBackManager = null;

    public InterfaceManager() {
    }

    /**
     * Lazily created shared instance. The class holds no state, so every call depends only on its
     * arguments.
     */
    public static InterfaceManager getInstance() {
        if(mJavaScriptCallBackManager == null) {
            mJavaScriptCallBackManager = new InterfaceManager();
        }
        return mJavaScriptCallBackManager;
    }

    /**
     * Turns any value into a double-quoted JavaScript string literal, escaping quotes, backslashes
     * and control characters. A null value arrives as the string "null", not the null literal.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * <p> Activity를 통한 javascript interface 1개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value            담을 value
     */
    public void loadUrl(final Activity activity, final String mehtodName, final String value){
        // WebView calls must run on the UI thread, so the script is posted there and callers may
        // be on any thread. The activity must be a MainActivity, or the cast fails inside the
        // posted task.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The method name is inserted unescaped, so it must be a valid JavaScript function
                // expression. For example, JS_PermissionCheck with YES gives
                // javascript:JS_PermissionCheck("YES").
                String url = "javascript:" + mehtodName + "(" + quote(value) + ")";
                ((MainActivity) activity).getWebView().loadUrl(url);
            }
        });
    }

    /**
     * <p> Activity를 통한 javascript interface 2개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value1           담을 value1
     * @param value2           담을 value2
     */
    public void loadUrl(final Activity activity, final String mehtodName, final String value1, final String value2){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String url = "javascript:" + mehtodName + "(" + quote(value1) + "," + quote(value2) + ")";
                ((MainActivity) activity).getWebView().loadUrl(url);
            }
        });
    }

    /**
     * <p> Activity를 통한 javascript interface 2개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value1           담을 value1
     * @param json            담을 json
     */
    public void loadUrl(final Activity activity, final String mehtodName, final String value1, final JSONObject json){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The JSON object is appended unquoted, so the page receives an object rather than
                // a string. For example, fn, a and {"k":1} give javascript:fn("a",{"k":1}). A null
                // object arrives as the null literal.
                String url = "javascript:" + mehtodName + "(" + quote(value1) + ",";
                ((MainActivity) activity).getWebView().loadUrl(url+String.valueOf(json)+")");
            }
        });
    }

    /**
     * <p> Activity를 통한 javascript interface 3개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value1           담을 value1
     * @param value2           담을 value2
     * @param value3           담을 value3
     */
    public void loadUrl(final Activity activity, final String mehtodName, final String value1, final String value2, final String value3){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String url = "javascript:" + mehtodName + "(" + quote(value1) + "," + quote(value2) + "," + quote(value3) + ")";
                ((MainActivity) activity).getWebView().loadUrl(url);
            }
        });
    }

    /**
     * <p> Activity를 통한 javascript interface 4개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value1           담을 value1
     * @param value2           담을 value2
     * @param value3           담을 value3
     * @param value4           담을 value4
     */
    public void loadUrl(final Activity activity, final String mehtodName, final String value1, final String value2, final String value3, final String value4){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String url = "javascript:" + mehtodName + "(" + quote(value1) + "," + quote(value2) + "," + quote(value3) + "," + quote(value4) + ")";
                ((MainActivity) activity).getWebView().loadUrl(url);
            }
        });
    }

    /**
     * <p> Activity를 통한 현재 MPWebView javascript interface 1개 요청 method</p>
     *
     * @param activity  	   Activity 타입
     * @param mehtodName       javascript Interface name
     * @param value            담을 value
     */
    public void currentMPWebViewLoadUrl(final Activity activity, final String mehtodName, final String value){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // This works like the one-value loadUrl, but the script goes to the view returned
                // by getCurrentMPWebView instead of getWebView.
                String url = "javascript:" + mehtodName + "(" + quote(value) + ")";
                ((MainActivity) activity).getCurrentMPWebView().loadUrl(url);
            }
        });
    }

}
