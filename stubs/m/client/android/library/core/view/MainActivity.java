/*
 * Replacement of the hybrid-app framework's MainActivity: one WebView with the app's bridge and
 * plug-ins. The framework itself is not served by any registry.
 */
package m.client.android.library.core.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.PluginInterface;

public class MainActivity extends AbstractActivity {

    /** The name under which the page reaches the app's bridge. */
    public static final String BRIDGE_NAME = "WNInterface";

    private WebView webView;
    private InterfaceJavascript extendInterface;
    private final ArrayList<PluginInterface> plugins = new ArrayList<PluginInterface>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MainActivity.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.this.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // -1: not handled, the WebView loads the URL.
                return extendInterface.extendShouldOverrideUrlLoading(view, url) > 0;
            }
        });
        setContentView(webView);

        extendInterface = (InterfaceJavascript) create(CommonLibHandler.getInstance().g_strExtWNIClassPackageName);
        webView.addJavascriptInterface(extendInterface, BRIDGE_NAME);
        String pluginClasses = getIntent().getStringExtra(CommonLibHandler.EXTRA_PLUGINS);
        if (!TextUtils.isEmpty(pluginClasses)) {
            for (String className : pluginClasses.split(",")) {
                PluginInterface plugin = (PluginInterface) create(className.trim());
                plugin.onPluginCreate(this);
                plugins.add(plugin);
                webView.addJavascriptInterface(plugin, plugin.getClass().getSimpleName());
            }
        }
        webView.loadUrl(getIntent().getStringExtra(CommonLibHandler.EXTRA_START_PAGE));
    }

    /** Creates a bridge or plug-in class with (AbstractActivity, WebView). */
    private Object create(String className) {
        try {
            return Class.forName(className).getConstructor(AbstractActivity.class, WebView.class)
                    .newInstance(this, webView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        extendInterface.onExtendPageStarted(view, url, favicon);
    }

    public void onPageFinished(WebView view, String url) {
        extendInterface.onExtendPageFinished(view, url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return extendInterface.extendShouldOverrideKeyEvent(webView, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        extendInterface.onExtendActivityResult(requestCode, resultCode, data);
        for (PluginInterface plugin : plugins) {
            plugin.onPluginActivityResult(requestCode, resultCode, data == null ? null : data.getDataString());
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /** The web view now in front: this screen has one. */
    public WebView getCurrentMPWebView() {
        return webView;
    }
}
