/*
 * Replacement of the hybrid-app framework's PluginInterface: the plug-ins' base class.
 * The framework itself is not served by any registry.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface {

    protected AbstractActivity callerObject;
    protected WebView webView;
    protected CommonLibHandler commHandle = CommonLibHandler.getInstance();
    protected ProgressDialog progressDialog;

    public PluginInterface(AbstractActivity activity, WebView webView) {
        this.callerObject = activity;
        this.webView = webView;
    }

    public abstract void onPluginActivityResult(int requestCode, int resultCode, String data);

    public abstract void onPluginCreate(Activity activity);

    /** Dismisses the progress dialog when it is shown. */
    public void progressClear() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
