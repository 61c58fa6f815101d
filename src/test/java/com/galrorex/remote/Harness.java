/*
 * Helpers shared by the tests: they launch MainActivity under Robolectric and then act as its
 * WebView and page would, by calling its WebViewClient, its JavaScript interface and the main
 * looper directly. launch and web create the activity and find its WebView. onPage, call and
 * scriptsUntil build on those two to report a page, call the bridge and watch the scripts the
 * activity evaluates.
 */
package com.galrorex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** What the tests share: launching MainActivity and acting as its WebView would. */
final class Harness {
    /**
     * The address the activity loads on a plain launch, as MainActivityTest checks.
     */
    static final String HOME = "https://app.example/app/";

    static MainActivity launch(Intent intent) {
        // setup takes the activity through creation to resumed and visible, so the WebView exists
        // and home has been loaded before the caller sees the activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken to be the content view's first child. A ClassCastException here
        // means that layout no longer holds.
        return (WebView) content.getChildAt(0);
    }

    /** Launches the app home and lets the WebView report that the page at url started. */
    static MainActivity onPage(String url) {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        // Only onPageStarted is called, with no real load, so the activity records the page
        // address that later bridge calls are judged by.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return activity;
    }

    /** Calls the page's HormaAndroid method as the page's JavaScript would. */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("HormaAndroid");
        // Matches by name only and takes the first match, so an overloaded bridge method can't be
        // chosen, and the args must fit that method's parameters exactly.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper's tasks and collects each script the page is sent, until one holds end. */
    static List<String> scriptsUntil(MainActivity activity, String end) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // The wait is bounded by 30 seconds of wall time. While the looper is idle the loop sleeps
        // 5 ms, so work on other threads can post to it.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(web(activity)).getLastEvaluatedJavascript();
            // Only the last evaluated script is read after each task, and it is kept only when it
            // differs from the last one kept. A repeated script therefore counts once, and a task
            // that sends several scripts shows only its final one.
            if (script != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(script))) {
                seen.add(script);
                if (script.contains(end)) return seen;
            }
        }
        throw new AssertionError("no " + end + " after " + seen);
    }

    /**
     * A fake request whose url, method and main-frame flag vary per test. It always has a gesture,
     * no redirect and no headers.
     */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private Harness() {}
}
