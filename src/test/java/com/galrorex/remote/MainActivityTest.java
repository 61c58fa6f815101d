/*
 * Checks MainActivity through its WebView and WebViewClient: settings and the first load, packaged
 * resources and link resolution, launch and new-intent links, which navigations leave the WebView,
 * what the bundled files serve, how load errors fall back, and back presses. Each test launches a
 * fresh activity through Harness and reads the results from Robolectric's WebView, activity and
 * application shadows. SCRIPT is a file that the bundle serves, and OFFLINE is the packaged page
 * used as the last fallback.
 */
package com.galrorex.remote;

import static com.galrorex.remote.Harness.HOME;
import static com.galrorex.remote.Harness.launch;
import static com.galrorex.remote.Harness.request;
import static com.galrorex.remote.Harness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A bundle file whose served data begins with the byte 'd'.
     */
    private static final String SCRIPT = HOME + "assets/main-5e2c9a1f.js";
    private static final String OFFLINE = "file:///android_asset/offline.html";

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void launchSetsUpTheWebViewAndLoadsHome() {
        WebView web = web(launch(new Intent(Intent.ACTION_MAIN)));
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The WebView's own user agent is kept, with the app token and version appended after a
        // space.
        assertTrue(settings.getUserAgentString().endsWith(" GalrorexRemote/1.0.4"));
        assertNotNull(shadowOf(web).getJavascriptInterface("HormaAndroid"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void packagedResourcesAndLinksResolve() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertEquals("Galrorex Remote", app.getString(R.string.app_name));
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertEquals("com.galrorex.remote:mipmap/ic_launcher_foreground",
                app.getResources().getResourceName(R.mipmap.ic_launcher_foreground));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("1.0.4", info.versionName);
        assertEquals(5, info.getLongVersionCode());
        // An https link under HOME and the custom-scheme sign-in link must both resolve, as
        // browsable VIEW intents, to MainActivity.
        for (String link : new String[] {HOME + "settings", "galrorex-remote://auth?code=abc"}) {
            ResolveInfo found = app.getPackageManager().resolveActivity(
                    view(link).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        }
    }

    @Test
    public void signInReturnsAndAppLinksOpenTheirPage() {
        // The sign-in return is rewritten onto home and keeps only code and error, so state=x is
        // dropped: the result is HOME?code=abc&error=e.
        MainActivity activity = launch(view("galrorex-remote://auth?code=abc&state=x&error=e"));
        WebView web = web(activity);
        assertEquals(HOME + "?code=abc&error=e", shadowOf(web).getLastLoadedUrl());
        // An app link under HOME is loaded as it is, query included.
        activity.onNewIntent(view(HOME + "settings?tab=2"));
        assertEquals(HOME + "settings?tab=2", shadowOf(web).getLastLoadedUrl());
        // error_description is another kept parameter, so this auth return loads
        // HOME?error_description=no.
        activity.onNewIntent(view("galrorex-remote://auth?error_description=no"));
        assertEquals(HOME + "?error_description=no", shadowOf(web).getLastLoadedUrl());
        // An intent with no data and a link on another origin both leave the loaded page
        // unchanged.
        activity.onNewIntent(new Intent(activity, MainActivity.class));
        activity.onNewIntent(view("https://elsewhere.example/app/"));
        assertEquals(HOME + "?error_description=no", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void otherOriginsLeaveTheWebView() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the WebView load the address itself, which holds for a page on the app origin
        // and for the offline asset.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "x", "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(OFFLINE, "GET", true)));
        // An explicit port is another origin.
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://app.example:443/app/", "GET", true)));
        // The other origin is handed to another activity, with the address as the intent's data.
        assertEquals(Uri.parse("https://app.example:443/app/"),
                shadowOf(activity).getNextStartedActivity().getData());
        // With checkActivities on, starting an activity fails when nothing handles the link. The
        // override still returns true, and no activity is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://else.example/", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bundleServesAssetsAlwaysAndPagesOnlyWhenInUse() throws Exception {
        WebView web = web(launch(new Intent(Intent.ACTION_MAIN)));
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse script = client.shouldInterceptRequest(web, request(SCRIPT, "GET", false));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("utf-8", script.getEncoding());
        // Bundle files are served with a one-year immutable cache header.
        assertEquals("public, max-age=31536000, immutable",
                script.getResponseHeaders().get("Cache-Control"));
        assertEquals('d', script.getData().read());
        // On a normal load, home itself is not taken from the bundle.
        assertNull(client.shouldInterceptRequest(web, request(HOME, "GET", true)));
        // The service-worker client that the activity registered on the controller serves the same
        // file, so worker fetches get the bundle too.
        WebResourceResponse fromWorker = ((ServiceWorkerControllerStandIn.Controller)
                ServiceWorkerController.getInstance()).client
                .shouldInterceptRequest(request(SCRIPT, "GET", false));
        assertEquals("text/javascript", fromWorker.getMimeType());
        // Not for other methods, paths outside /app/ or files the bundle lacks.
        assertNull(client.shouldInterceptRequest(web, request(SCRIPT, "POST", false)));
        // Without its trailing slash, this address falls outside /app/.
        assertNull(client.shouldInterceptRequest(web, request("https://app.example/app", "GET", false)));
        assertNull(client.shouldInterceptRequest(web, request(HOME + "assets/gone.js", "GET", false)));
    }

    @Test
    public void failedLoadFallsBackToBundleThenOfflineAndRetryGoesBack() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(SCRIPT, "GET", false), null);
        // A sub-resource failure doesn't reload, so the last loaded address is still the HOME of
        // the launch.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, request(HOME, "GET", true), null);
        // The first main-frame failure reloads home, and from then on the bundle serves the home
        // page.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = client.shouldInterceptRequest(web, request(HOME, "GET", true));
        assertEquals("text/html", page.getMimeType());
        // The page from the bundle is served with no-cache, unlike the immutable files.
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        client.onReceivedError(web, request(HOME, "GET", true), null);
        // A main-frame failure while the bundle is in use goes on to the offline page.
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());

        Harness.call(activity, "retry");
        // retry loads home again and turns off serving the page from the bundle.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNull(client.shouldInterceptRequest(web, request(HOME, "GET", true)));
        // Another origin's failure goes straight to the offline page.
        client.onReceivedError(web, request("https://else.example/", "GET", true), null);
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "settings");
        // With history behind the page, back calls goBack once and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The second press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
