/*
 * Robolectric tests of the push path, from the message-arrived broadcast to the page. The test
 * sends the broadcast, then checks the badge preference, the page calls and the posted
 * notification. A tap sends the notification's PendingIntent to the receiver. With a live main
 * screen the page is told at once. With no screen the receiver starts PushMessageManager, which
 * finishes and starts the main screen. Every test starts with no screen in ActivityHistoryManager,
 * and RecordingWebView records every loaded URL, because one message makes several calls.
 */
package com.telnovan.ssm.pushreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telnovan.ssm.BaseActivity;
import com.telnovan.ssm.StartApp;

import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.push.library.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow applies to every WebView in this class, so urls works on any screen these tests open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.RecordingWebView.class)
public class PushTest {

    /** A WebView that keeps every URL it is given, since two receivers answer one message. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL in order, unlike getLastLoadedUrl, which keeps only the latest.
         */
        final List<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps getLastLoadedUrl working for the StartApp helpers.
            super.loadUrl(url);
        }
    }

    /**
     * It has a badge of "3" and an alert of "New order", which the tests expect as the
     * notification text.
     */
    private static final String PAYLOAD = "{\"aps\":{\"badge\":\"3\",\"alert\":\"New order\"},\"seq\":\"7\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** No main screen alive, as in a new process: earlier tests' screens are never destroyed. */
    @Before
    public void noScreenAlive() {
        Activity top;
        // Screens from earlier tests stay listed in the singleton history, so they are removed
        // until none is on top.
        while ((top = ActivityHistoryManager.getInstance().getTopActivity()) != null) {
            ActivityHistoryManager.getInstance().removeActivity(top);
        }
    }

    /** The push service's part: the message-arrived broadcast. */
    private void arrive(String json) {
        // The action and the "JSON" extra are what the app's receiver listens for.
        app.sendBroadcast(new Intent("com.telnovan.ssm.GCM_MESSAGE_ARRIVED").putExtra("JSON", json));
        // Idling the main looper runs the receivers before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user's part: the notification is tapped and its PendingIntent sent. */
    private void tap(Notification notification) throws Exception {
        // The tap must be a broadcast, which goes to the receiver and not straight to a screen.
        assertTrue(shadowOf(notification.contentIntent).isBroadcastIntent());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> urls(BaseActivity activity) {
        return ((RecordingWebView) Shadow.extract(activity.getWebView())).urls;
    }

    /** The object that the last onReceiveNotification call gave the page. */
    private static JSONObject lastNotification(BaseActivity activity) throws Exception {
        List<String> urls = urls(activity);
        String url = urls.get(urls.size() - 1);
        String prefix = "javascript:onReceiveNotification(";
        assertTrue(url, url.startsWith(prefix));
        // Everything between the prefix and the closing parenthesis is parsed as the page's
        // argument.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    private String storedPayload() {
        // The receiver keeps the last tapped payload in the push preferences, under "JSON".
        return app.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).getString("JSON", null);
    }

    @Test
    public void arrivalResetsTheBadgeTellsThePageAndPostsANotification() {
        BaseActivity activity = StartApp.launch();
        arrive(PAYLOAD);

        // The badge of "3" in the payload is stored as "0".
        assertEquals("0", app.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).getString("BADGE", null));
        // The expected string has a space after the opening parenthesis, and the test requires it
        // exactly.
        assertTrue(urls(activity).contains("javascript:onReceiveAndroidNotification( " + PAYLOAD + ")"));
        assertEquals(1, posted().size());
        assertEquals("New order", shadowOf(posted().get(0)).getContentText());
    }

    @Test
    public void payloadWithoutBadgeIsStillNotified() {
        // No screen is launched, so only the notification path runs.
        arrive("{\"aps\":{\"alert\":\"New order\"}}");

        assertEquals(1, posted().size());
        assertEquals("New order", shadowOf(posted().get(0)).getContentText());
        // A payload without a badge leaves the BADGE preference unset.
        assertNull(app.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).getString("BADGE", null));
    }

    @Test
    public void tapWhileRunningTellsThePageItWasClicked() throws Exception {
        BaseActivity activity = StartApp.launch();
        arrive(PAYLOAD);
        JSONObject delivered = lastNotification(activity);
        assertEquals("FOREGROUND", delivered.getString("status"));
        // On arrival notiClickble is "false"; after a tap it is "true".
        assertEquals("false", delivered.getString("notiClickble"));

        tap(posted().get(0));

        JSONObject clicked = lastNotification(activity);
        assertEquals(PAYLOAD, clicked.getString("payload"));
        assertEquals("GCM", clicked.getString("type"));
        assertEquals("FOREGROUND", clicked.getString("status"));
        assertEquals("true", clicked.getString("notiClickble"));
        // The stored payload carries an "ns" field of "GCM" that the test payload does not have.
        assertEquals("GCM", new JSONObject(storedPayload()).getString("ns"));
    }

    @Test
    public void tapWithTheAppClosedStartsItAndHandsThePayloadToTheMainPage() throws Exception {
        // The app's process is gone: the framework not started either.
        CommonLibHandler.getInstance().g_strExtWNIClassPackageName = null;

        // The payload reaches the page as a string that holds the stored JSON, with the "ns" field
        // added.
        JSONObject opened = tapOpensTheMainScreen();
        assertEquals("GCM", new JSONObject(opened.getString("payload")).getString("ns"));
        assertEquals("GCM", opened.getString("type"));
        assertEquals("START", opened.getString("status"));
        assertEquals("true", opened.getString("notiClickble"));
        assertEquals(opened.getString("payload"), storedPayload());
    }

    @Test
    public void tapAfterTheMainScreenWasClosedOpensItAgain() throws Exception {
        // Closed with Back: the process and the started framework stay.
        ActivityController<BaseActivity> main = StartApp.open();
        main.get().finish();
        // The screen is finished and destroyed, which takes it out of the screen history.
        main.pause().stop().destroy();

        // A reopened screen reports START, as after a cold start.
        assertEquals("START", tapOpensTheMainScreen().getString("status"));
    }

    /** A message arrives with no main screen alive and is tapped; returns what the reopened page got. */
    private JSONObject tapOpensTheMainScreen() throws Exception {
        arrive(PAYLOAD);
        tap(posted().get(0));

        Intent started = shadowOf(app).getNextStartedActivity();
        // With no screen alive, the tap starts PushMessageManager instead of calling a page.
        assertEquals(PushMessageManager.class.getName(), started.getComponent().getClassName());
        PushMessageManager manager = Robolectric.buildActivity(PushMessageManager.class, started).setup().get();
        // PushMessageManager only forwards the tap: it finishes after it starts the main screen.
        assertTrue(manager.isFinishing());

        // The main screen is opened with the intent that PushMessageManager started, so it gets
        // the payload extras.
        BaseActivity activity = StartApp.open(shadowOf(manager).getNextStartedActivity()).get();
        StartApp.finishLoading(activity);
        return lastNotification(activity);
    }

    @Test
    public void pushMessageManagerAnswersOnTheLiveMainScreen() throws Exception {
        BaseActivity activity = StartApp.launch();
        Intent intent = new Intent(app, PushMessageManager.class).putExtra("JSON", PAYLOAD).putExtra("PUSH_TYPE", "GCM");
        // Started directly while a screen is alive, PushMessageManager answers that page and
        // finishes.
        PushMessageManager manager = Robolectric.buildActivity(PushMessageManager.class, intent).setup().get();

        JSONObject answer = lastNotification(activity);
        assertEquals("GCM", new JSONObject(answer.getString("payload")).getString("ns"));
        assertEquals("FOREGROUND", answer.getString("status"));
        assertEquals("true", answer.getString("notiClickble"));
        assertTrue(manager.isFinishing());
    }
}
