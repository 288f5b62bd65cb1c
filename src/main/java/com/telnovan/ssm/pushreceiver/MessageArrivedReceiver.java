/*
 * Handles the push-arrived broadcast. It parses the JSON extra, resets the device badge to "0"
 * when the payload carries a positive badge, passes the whole payload to the current web view's
 * onReceiveAndroidNotification JavaScript function, then has PushNotificationManager build a
 * notification from the same intent. Any exception stops the remaining steps and is only printed.
 */
package com.telnovan.ssm.pushreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONObject;

public class MessageArrivedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
		Log.d("MessageArrivedReceiver", "MessageArrivedReceiver action:: " + intent.getAction());

		try {
			// Only the app's own GCM_MESSAGE_ARRIVED action is handled. A payload without an "aps"
			// object or "badge" field leaves the badge alone; a missing extra throws and is only
			// logged, so no notification is created.
			if (intent.getAction().equals(context.getPackageName() + ".GCM_MESSAGE_ARRIVED")) {
				String jsonData = intent.getExtras().getString("JSON");

				final JSONObject payload = new JSONObject(jsonData);
				JSONObject jsonObjectBadge = payload.optJSONObject("aps");
				String badge = jsonObjectBadge == null ? null : jsonObjectBadge.optString("badge");

				try {
					// A badge of "3" resets the count to "0". A non-numeric badge throws
					// NumberFormatException, which is swallowed here so the later steps still run.
					if(!TextUtils.isEmpty(badge) && Integer.parseInt(badge) > 0) {
						PushManager.getInstance().setDeviceBadgeCount(context,"0");
					}
				} catch (NumberFormatException ignore) {}

				final Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
				// Only a MainActivity on top gets the JavaScript call; otherwise the page is not
				// told, but the notification is still created.
				if(activity != null && activity instanceof MainActivity){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((MainActivity) activity).getCurrentMPWebView().loadUrl("javascript:onReceiveAndroidNotification( " + payload.toString() + ")");
						}
					});
				}

				PushNotificationManager.createNotification(context, intent, "GCM");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
