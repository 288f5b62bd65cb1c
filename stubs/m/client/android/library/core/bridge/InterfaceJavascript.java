/*
 * Replacement of the hybrid-app framework's InterfaceJavascript: the page's bridge base class.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class InterfaceJavascript {

    protected AbstractActivity callerObject;
    protected WebView webView;

    public InterfaceJavascript(AbstractActivity activity, WebView webView) {
        this.callerObject = activity;
        this.webView = webView;
    }

    /**
     * The page's one call into the bridge: runs the public method of that name whose parameters are
     * all strings, one for each item of the JSON array args, and returns its result as a string.
     * For example, WNInterface.execute("exWNTestReturnString", '["abc"]').
     */
    @JavascriptInterface
    public String execute(String methodName, String args) throws JSONException, ReflectiveOperationException {
        JSONArray list = new JSONArray(args == null ? "[]" : args);
        Object[] values = new Object[list.length()];
        Class<?>[] types = new Class<?>[list.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.isNull(i) ? null : list.getString(i);
            types[i] = String.class;
        }
        Method method = getClass().getMethod(methodName, types);
        Object result = method.invoke(this, values);
        return result == null ? null : String.valueOf(result);
    }

    /** -1: not handled. */
    public int extendShouldOverrideUrlLoading(WebView view, String url) {
        return -1;
    }

    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onExtendPageFinished(WebView view, String url) {
    }

    /** false: not handled. */
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }
}
