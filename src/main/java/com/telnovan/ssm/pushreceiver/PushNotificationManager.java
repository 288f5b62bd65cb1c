/*
 * Posts a status-bar notification for an arrived push message and makes a tap on it send the same
 * payload back. createNotification reads the payload from the "JSON" extra and picks the text to
 * show. It builds a broadcast PendingIntent to PushStatusCheckReceiver that carries the payload
 * and push type. The payload's hash is both the PendingIntent request code and the notification
 * id, so a repeated identical payload replaces its earlier notification while different payloads
 * stack. On Android O and later the channel is created before the builder that names it.
 */
package com.telnovan.ssm.pushreceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

/**
 * 도착한 푸시 메시지를 Status bar 에 Notification 으로 보여주는 클래스
 * Notification 을 클릭하면 PushStatusCheckReceiver 가 ACTION_NOTIFICATION_HANDLE 로 받는다.
 */
public class PushNotificationManager {

    /**
     * The same id is used to create the channel and to build on it, so both places must stay
     * equal.
     */
    private static final String CHANNEL_ID = "push";

    public static void createNotification(Context context, Intent intent, String pushType) {
        String jsonData = intent.getStringExtra("JSON");
        // The text is the payload's aps.alert where present, else the payload itself.
        JSONObject aps = null;
        try {
            // A payload that fails to parse as JSON is dropped here, and aps stays null.
            aps = new JSONObject(jsonData).optJSONObject("aps");
        } catch (Exception ignore) {}
        // For the test payload with aps.alert "New order" the text is "New order"; for a payload
        // without aps.alert it is the whole JSON string.
        String text = (aps != null && aps.has("alert")) ? aps.optString("alert") : jsonData;

        Intent tap = new Intent(context, PushStatusCheckReceiver.class);
        tap.setAction("ACTION_NOTIFICATION_HANDLE");
        tap.putExtra("JSON", jsonData);
        tap.putExtra("PUSH_TYPE", pushType);
        // String.valueOf turns a null payload into "null", so the hash still gives an id.
        int id = String.valueOf(jsonData).hashCode();
        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent that has the same
        // request code.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; creating a channel whose id already exists keeps that
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The id equals the request code above, so an identical payload updates both the
        // notification and its tap intent.
        manager.notify(id, builder.build());
    }
}
