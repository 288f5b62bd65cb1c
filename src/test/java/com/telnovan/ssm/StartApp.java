package com.telnovan.ssm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, doing the host's part only: launches Startup, follows the
 * activity it starts, lets the page finish loading (the WebView engine's part) and prints what the
 * screen holds. Not named like a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches Startup and returns the main screen it opens, its start page loaded. */
    public static BaseActivity launch() {
        BaseActivity activity = open().get();
        finishLoading(activity);
        return activity;
    }

    /** Launches Startup and opens the main screen that it starts. */
    public static ActivityController<BaseActivity> open() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        return open(shadowOf(startup).getNextStartedActivity());
    }

    /** Opens the main screen for the intent that the app started it with. */
    public static ActivityController<BaseActivity> open(Intent intent) {
        return Robolectric.buildActivity(BaseActivity.class, intent).setup();
    }

    /** The engine's part: the page that the screen loads has started and finished. Returns its URL. */
    public static String finishLoading(BaseActivity activity) {
        WebView webView = activity.getWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void start() {
        BaseActivity activity = open().get();
        String page = finishLoading(activity);
        System.out.println("Screen:    " + activity.getClass().getName());
        System.out.println("Page:      " + page);
        System.out.println("Page call: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
