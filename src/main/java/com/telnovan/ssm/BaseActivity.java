/*
 * Main web-container activity built on the library's MainActivity. On creation it pins page text
 * zoom at 100 percent. When a page whose URL contains "main" finishes loading, it hands stored
 * notification values to the page's onReceiveNotification JavaScript function. It also relays the
 * results of the two permission request codes to JavaScript callbacks and tells the page about
 * configuration changes.
 */
package com.telnovan.ssm;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.telnovan.ssm.manager.InterfaceManager;
import com.telnovan.ssm.manager.PermissionManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends MainActivity {
	/**
	 * Log tag used by the page lifecycle logs in this activity.
	 */
	String TAG = "HankooktireSsm";
	private CommonLibHandler	commLibHandle
			= CommonLibHandler.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String deployMode = commLibHandle.g_bDeployMode;
		PLog.d("Screenshot","***commLibHandle.g_bDeployMode >>>>> "+deployMode);
		deployMode.equals("dev");

		// 폰트 관련
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Fixes page text zoom at 100 percent for SDK levels above ICE_CREAM_SANDWICH.
			getWebView().getSettings().setTextZoom(100);
		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		PLog.d(TAG, "onPageStarted  >>>>>>>>>> url:" + url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		PLog.d(TAG, "onPageFinished  >>>>>>>>>> url:" + url);
		super.onPageFinished(view, url);

		// main 일때만
		if(url.indexOf("main") != -1) {
			PLog.d(TAG, "onPageFinished  >>>>>>>>>>  CommonLibUtil.getVariable(:" + CommonLibUtil.getVariable("status"));
			// Gathers the four stored values payload, type, status and notiClickble into one
			// object, so the page receives them in a single call.
			JSONObject objData = new JSONObject();
			try {
				objData.put("payload", CommonLibUtil.getVariable("payload"));
				objData.put("type", CommonLibUtil.getVariable("type"));
				objData.put("status", CommonLibUtil.getVariable("status"));
				objData.put("notiClickble", CommonLibUtil.getVariable("notiClickble"));
				// The JSON text is inlined as a JavaScript object literal, so
				// {"type":"x","status":"y"} reaches onReceiveNotification as an object, not a
				// string.
				view.loadUrl("javascript:onReceiveNotification(" + objData.toString() + ")");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Other request codes get only the superclass handling.
		switch (requestCode) {
			// The request code that ExtendWNInterface.NA_PermissionRegister passes to requestPermissions.
			case PermissionManager.PERMISSION_ALL: {
				if(PermissionManager.getInstance().hasPermissions(this, permissions)){
					InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister","YES");
				} else {
					// When not all permissions were granted, the static per_dont_ask flag chooses
					// between NO_DONT_ASK and plain NO; this branch passes NO_DONT_ASK as two
					// arguments, the piece branch as one.
					if(PermissionManager.per_dont_ask){
						Log.i("GLOBAL_LOG_TAG", "PERMISSION_PIECE = false (not don't ask)");
						InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister","NO_DONT_ASK", "NO_DONT_ASK");
					} else {
						InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister","NO");
					}
				}
				break;
			}
			// PermissionManager.permissionRegister(activity, i) requests one permission with this code.
			case PermissionManager.PERMISSION_PIECE: {
				if(PermissionManager.getInstance().hasPermissions(this, permissions)){
					InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister_piece","YES");
				} else if(PermissionManager.per_dont_ask){
					InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister_piece","NO_DONT_ASK");
				} else {
					InterfaceManager.getInstance().loadUrl(this,"JS_PermissionRegister_piece","NO");
				}
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
        // Posts the JavaScript call to the UI thread, where WebView methods must be called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets the page's exWNConfigurationChanged function react, for example to an
                // orientation change.
                getWebView().loadUrl("javascript:exWNConfigurationChanged()");
            }
        });
	}

}
