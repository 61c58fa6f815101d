/*
 * Hosts the web app in a full-screen WebView and connects it to the device. onCreate configures
 * the view, indexes the bundled asset copy into bundled, and sends both page and service-worker
 * requests through fromBundle, which answers from that copy when it can. launchUrl turns the
 * launching or incoming intent into a page address, and Client keeps navigation to other origins
 * out of the WebView. The page reaches the camera, file picker, notifications, bar colours, screen
 * wake, picture-in-picture and app updates through Bridge. Update downloads run on a background
 * thread and report back through window.hormaUpdate. The flags that Bridge methods and that thread
 * touch (pageUrl, updating, previewLive, useBundle) are volatile because JavaScript interface
 * calls arrive off the UI thread.
 */
package com.galrorex.remote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * One WebView lives for the whole activity, and the inner classes below all read and write this
 * instance's fields.
 */
public class MainActivity extends Activity {

    // Asset folder holding the bundled copy of the web app.
    private static final String BUNDLE = "app";

    /// The last activity to be created.
    static WeakReference<MainActivity> current = new WeakReference<>(null);
    /**
     * Client lets this page load inside the WebView, and onReceivedError shows it as the last
     * fallback.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";
    /**
     * The notification channel id; notice creates the channel the first time it posts.
     */
    private static final String CHANNEL = "answers";
    /**
     * Request codes that tell result callbacks apart. A NOTIFY_ASK result has no handler here, so
     * it falls through to super.
     */
    private static final int PICK_FILES = 7;
    private static final int CAMERA_ASK = 8;
    private static final int NOTIFY_ASK = 9;

    /**
     * Maps a file extension to a MIME type for typeOf, which consults it before the platform
     * guess. Keys are lowercase because typeOf lowercases the extension before looking it up.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("js", "text/javascript");
        TYPES.put("mjs", "text/javascript");
        TYPES.put("css", "text/css");
        TYPES.put("html", "text/html");
        TYPES.put("json", "application/json");
        TYPES.put("webmanifest", "application/manifest+json");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("png", "image/png");
        TYPES.put("webp", "image/webp");
        TYPES.put("wasm", "application/wasm");
        TYPES.put("woff2", "font/woff2");
    }

    private WebView web;
    /**
     * The app's origin and base path. isApp compares scheme, host and port against it, and
     * fromBundle strips its path from request paths.
     */
    private Uri appUri;
    /**
     * Set at each onPageStarted and read by Bridge.trusted. Until the first page starts it is
     * empty, which parses to a Uri with no scheme, so isApp returns false.
     */
    private volatile String pageUrl = "";
    /**
     * The page's pending file chooser. There is at most one; onActivityResult completes it, or a
     * newer chooser answers it with null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A WebView camera request parked while the runtime CAMERA dialog is showing.
     */
    private PermissionRequest cameraRequest;
    /**
     * Set by installUpdate and cleared by installFailed; while set, further installUpdate calls
     * are refused.
     */
    private volatile boolean updating = false;
    /**
     * Read by pipParams and onUserLeaveHint, and reset to false at every page start.
     */
    private volatile boolean previewLive = false;
    /**
     * Incremented for each notice, so every notification gets its own id starting at 100 and does
     * not replace an earlier one.
     */
    private int notificationId = 100;
    /**
     * Paths relative to the asset folder, such as "index.html" or "assets/main.js", filled once in
     * onCreate. When it is empty, fromBundle never serves anything.
     */
    private final Set<String> bundled = new HashSet<>();
    /**
     * Turned on by onReceivedError after a failed main-frame load and off by retry. While it is
     * on, files outside assets/ are also served from the bundle.
     */
    private volatile boolean useBundle = false;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance so other components can reach the live activity without keeping
        // it from being collected.
        current = new WeakReference<>(this);
        appUri = Uri.parse("https://app.example/app/");

        web = new WebView(this);
        web.setBackgroundColor(0xFF0A0A0A); // shown until the page paints
        setContentView(web);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // localStorage and sessionStorage need DOM storage.
        settings.setDomStorageEnabled(true);
        // Lets media such as the camera preview start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends the shell name and version to the default agent, so requests identify this
        // shell.
        settings.setUserAgentString(settings.getUserAgentString() + " GalrorexRemote/1.0.4");

        web.addJavascriptInterface(new Bridge(), "HormaAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // The bundle must be indexed before the first load, so that fromBundle already sees the
        // full set.
        listBundle(BUNDLE, "");
        // Service-worker fetches do not pass through the WebViewClient, so the same bundle lookup
        // is installed for them.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return fromBundle(request);
            }
        });

        web.loadUrl(launchUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it. Only sign-in returns and app
        // links reload the page; other intents keep the current page.
        setIntent(intent);
        if (isAuthReturn(intent) || isAppLink(intent)) {
            web.loadUrl(launchUrl(intent));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer activity created before
        // this one is destroyed keeps its entry.
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before Android 12 a live preview has to enter picture-in-picture by hand.
        if (previewLive && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                // The IllegalStateException that the platform throws when picture-in-picture
                // cannot be entered is ignored, and the activity simply goes to the background.
                enterPictureInPictureMode(pipParams());
            } catch (IllegalStateException ignored) {}
        }
    }

    /** The picture-in-picture window's parameters, at 16:10. */
    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 10));
        // Auto-enter follows previewLive, so from Android 12 the system switches to
        // picture-in-picture on leaving only while a preview is live.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setAutoEnterEnabled(previewLive);
        return params.build();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPiP, Configuration config) {
        super.onPictureInPictureModeChanged(inPiP, config);
        // inPiP concatenates as the literal true or false. The guard skips the call when the page
        // defines no hormaPip.
        web.evaluateJavascript("window.hormaPip && window.hormaPip(" + inPiP + ")", null);
    }

    @Override
    public void onBackPressed() {
        // The back key walks the WebView's history first and leaves the activity only when that
        // history is empty.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /// The custom-scheme return from sign-in.
    private static boolean isAuthReturn(Intent intent) {
        // A null intent or an intent without data is never a sign-in return.
        Uri data = intent == null ? null : intent.getData();
        return data != null
                && "galrorex-remote".equals(data.getScheme())
                && "auth".equals(data.getHost());
    }

    /// A tapped link into the app.
    private boolean isAppLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && isApp(data);
    }

    /** The page to open now; a sign-in return passes its code or error on to the app. */
    private String launchUrl(Intent intent) {
        // App links open exactly as tapped.
        if (isAppLink(intent)) {
            return intent.getData().toString();
        }
        // Any other intent, including a plain launch, opens the app home.
        if (!isAuthReturn(intent)) return "https://app.example/app/";

        Uri link = intent.getData();
        // Builds the home address carrying only the code, error and error_description parameters.
        // For example, a return with code=abc and state=x gives the home page with code=abc and
        // drops state.
        Uri.Builder page = appUri.buildUpon().clearQuery();
        for (String key : new String[] {"code", "error", "error_description"}) {
            String value = link.getQueryParameter(key);
            if (value != null) page.appendQueryParameter(key, value);
        }
        return page.build().toString();
    }

    /**
     * Ignores the path. getPort is -1 when no port is written, so an address with an explicit
     * default port does not match an appUri without one.
     */
    private boolean isApp(Uri url) {
        return url != null
                && Objects.equals(url.getScheme(), appUri.getScheme())
                && Objects.equals(url.getHost(), appUri.getHost())
                && url.getPort() == appUri.getPort();
    }

    /**
     * An entry whose own listing has children is treated as a directory and walked with a longer
     * prefix. Every other entry is recorded as a file, relative to the asset folder, so
     * app/assets/main.js is recorded as "assets/main.js". An IOException silently ends the listing
     * of that directory.
     */
    private void listBundle(String directory, String prefix) {
        try {
            String[] names = getAssets().list(directory);
            if (names == null) return;
            for (String name : names) {
                String[] nested = getAssets().list(directory + "/" + name);
                if (nested != null && nested.length > 0) {
                    listBundle(directory + "/" + name, prefix + name + "/");
                } else {
                    bundled.add(prefix + name);
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Without a dot, lastIndexOf gives -1 and the whole path is used as the extension. Otherwise
     * "index.html" gives "html", which maps to text/html. Unknown extensions fall back to the
     * platform guess and then to application/octet-stream.
     */
    private static String typeOf(String path) {
        int dot = path.lastIndexOf('.');
        String found = TYPES.get(path.substring(dot + 1).toLowerCase());
        if (found == null) found = URLConnection.guessContentTypeFromName(path);
        return found == null ? "application/octet-stream" : found;
    }

    /// Serves app files from the bundled copy: fingerprinted assets always,
    /// other files only once a page load from the network has failed.
    private WebResourceResponse fromBundle(WebResourceRequest request) {
        if (bundled.isEmpty() || !"GET".equals(request.getMethod()) || !isApp(request.getUrl())) return null;

        // With a home of "/app/", the path "/app/assets/a.js" gives the name "assets/a.js". "/app"
        // without the trailing slash does not start with home and is left to the network.
        String home = appUri.getPath() == null ? "/" : appUri.getPath();
        String page = request.getUrl().getPath();
        if (page == null || !page.startsWith(home)) return null;

        String name = page.substring(home.length());
        // The app root maps to the bundled index.html.
        if (name.isEmpty()) name = "index.html";
        boolean fingerprinted = name.startsWith("assets/");
        if (!bundled.contains(name) || !(fingerprinted || useBundle)) return null;

        try {
            // The opened stream passes to the WebView through the response, which reads it.
            InputStream data = getAssets().open(BUNDLE + "/" + name);
            String type = typeOf(name);
            WebResourceResponse response = new WebResourceResponse(
                    type, type.startsWith("text/") ? "utf-8" : null, data);
            // Only fingerprinted assets may be cached for long.
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control",
                    fingerprinted ? "public, max-age=31536000, immutable" : "no-cache");
            response.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_OK, "OK");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * When no app can handle the link, it is silently dropped.
     */
    private void openOutside(Uri url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // An empty results array, as when the dialog is interrupted, counts as a denial. The
        // parked request is cleared so that a later result cannot answer it twice.
        if (code == CAMERA_ASK && cameraRequest != null) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                cameraRequest.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                cameraRequest.deny();
            }
            cameraRequest = null;
            return;
        }
        super.onRequestPermissionsResult(code, perms, results);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // A multi-select result arrives as clip data and a single pick as getData. A cancel or an
        // empty result sends null, which the WebView takes as a cancelled chooser. The callback
        // must be answered exactly once, so it is cleared afterwards.
        if (code == PICK_FILES && fileCallback != null) {
            Uri[] uris = null;
            if (result == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    uris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        uris[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    uris = new Uri[] {data.getData()};
                }
            }
            fileCallback.onReceiveValue(uris);
            fileCallback = null;
            return;
        }
        super.onActivityResult(code, result, data);
    }

    void reportUpdate(String state, String detail) {
        // Called from the download thread; evaluateJavascript must run on the UI thread.
        // JSONObject.quote escapes both strings, so their contents cannot break out of the script
        // literals.
        runOnUiThread(() -> web.evaluateJavascript(
                "window.hormaUpdate && window.hormaUpdate("
                        + JSONObject.quote(state) + "," + JSONObject.quote(detail) + ")",
                null));
    }

    void installFailed(String message) {
        // Clearing updating lets the page start another attempt.
        updating = false;
        reportUpdate("failed", message != null ? message : "The update was not installed.");
    }

    /// Downloads the APK into a PackageInstaller session and commits it;
    /// InstallReceiver receives the install status.
    private void downloadAndInstall(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A status other than 200 becomes an exception, so it reaches installFailed through
            // the catch below with this message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("The download answered " + connection.getResponseCode() + ".");
            }

            // The length is -1 when the server sends none. Then no session size is set, the write
            // length is -1, and progress is reported once as -1.
            long length = connection.getContentLengthLong();
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session only accepts an APK of this package.
            params.setAppPackageName(getPackageName());
            if (length > 0) params.setSize(length);

            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = connection.getInputStream();
                        OutputStream output = session.openWrite("update.apk", 0,
                                length > 0 ? length : -1)) {
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int last = -1;
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        copied += read;
                        // For example, a length of 2,000,000 with 65,536 bytes copied gives 3.
                        // Reporting only on a change limits the reports to about one per percent.
                        int percent = length > 0 ? (int) (copied * 100 / length) : -1;
                        if (percent != last) {
                            last = percent;
                            reportUpdate("downloading", String.valueOf(percent));
                        }
                    }
                    // Flushes the written APK to storage before commit.
                    session.fsync(output);
                } catch (Exception error) {
                    // A failed download or write leaves no stale session with partial data.
                    session.abandon();
                    throw error;
                }

                Intent callback = new Intent(this, InstallReceiver.class);
                // Using the session id as the request code gives each session its own
                // PendingIntent. From Android 12 it must be mutable so the installer can add its
                // status extras.
                PendingIntent statusSink = PendingIntent.getBroadcast(this, sessionId, callback,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                reportUpdate("installing", "");
                // The outcome arrives later as a broadcast to InstallReceiver. The session is
                // closed by try-with-resources after commit.
                session.commit(statusSink.getIntentSender());
            }
        } catch (Exception error) {
            // Catches HTTP, IO and installer failures alike.
            installFailed(error.getMessage());
        } finally {
            // The connection is released whether the install was committed or failed.
            if (connection != null) connection.disconnect();
        }
    }

    /// Methods the page calls through HormaAndroid; the ones that touch the
    /// device only answer pages of the app.
    private class Bridge {
        /**
         * Judges by the page that last started loading, not by the frame that made the call.
         */
        private boolean trusted() {
            return isApp(Uri.parse(pageUrl));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String versionName() {
            // Hard-coded, matching the version in the user-agent suffix.
            return "1.0.4";
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public int versionCode() {
            return 5;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean installUpdate(String link) {
            // Only one update runs at a time.
            if (!trusted() || link == null || updating
                    || !link.startsWith("https://app.example/downloads/android/") || !link.endsWith(".apk")) {
                return false;
            }
            // The flag is set before the thread starts, so a second call made meanwhile returns
            // false.
            updating = true;
            // Returns at once; progress and failures reach the page later through hormaUpdate.
            new Thread(() -> downloadAndInstall(link)).start();
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setBarColor(String hex) {
            if (!trusted()) return;
            runOnUiThread(() -> {
                try {
                    // parseColor accepts #RRGGBB, #AARRGGBB and colour names. Anything else
                    // throws, the exception is ignored below, and the bars stay unchanged.
                    int color = Color.parseColor(hex);
                    getWindow().setStatusBarColor(color);
                    getWindow().setNavigationBarColor(color);
                    // Icons and labels follow the luminance of the strip.
                    boolean light = Color.luminance(color) > 0.5F;
                    View root = getWindow().getDecorView();
                    int flags = root.getSystemUiVisibility();
                    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    // Only the two light-bar bits change; the other visibility flags are kept.
                    root.setSystemUiVisibility(light ? (flags | lightBars) : (flags & ~lightBars));
                } catch (IllegalArgumentException ignored) {}
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void previewLive(boolean live) {
            if (!trusted()) return;
            // Below Android 12 the flag is only read later, by onUserLeaveHint.
            previewLive = live;
            // From Android 12 the system enters picture-in-picture by itself while a preview is live.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runOnUiThread(() -> {
                    try { setPictureInPictureParams(pipParams()); } catch (IllegalStateException ignored) {}
                });
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void keepAwake(boolean on) {
            if (!trusted()) return;
            // Window flags are changed on the UI thread.
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean askNotify() {
            if (!trusted()) return false;
            // Before Android 13 notifications need no runtime permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return true;
            runOnUiThread(() -> requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_ASK));
            // Returns false while the dialog is showing. The page learns the outcome only by
            // calling again later.
            return false;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean notice(String title, String body) {
            // A title is required, and a null body is shown as empty text.
            if (!trusted() || title == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return false;
            if (manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL, "Answers and questions", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Tapping the notification brings the existing activity forward. onNewIntent then
            // receives an intent with no data, so the page is not reloaded.
            Intent tap = new Intent(MainActivity.this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every notification shares this PendingIntent, because all use request code 0.
            PendingIntent destination = PendingIntent.getActivity(MainActivity.this, 0, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification note = new Notification.Builder(
                    MainActivity.this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title)
                    .setContentText(body != null ? body : "")
                    .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
                    .setContentIntent(destination)
                    .setAutoCancel(true)
                    .build();
            manager.notify(notificationId++, note);
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void retry() {
            // Goes back to network-first, so a new failure can fall back to the bundle once more.
            useBundle = false;
            runOnUiThread(() -> web.loadUrl("https://app.example/app/"));
        }
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Addresses on the app origin and the offline page stay in the WebView; every other
            // address is handed to outside apps.
            Uri url = request.getUrl();
            if (isApp(url) || OFFLINE.equals(url.toString())) return false;
            openOutside(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return fromBundle(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Resets per-page state: the preview flag, the screen-wake flag, and the
            // picture-in-picture parameters, which turns auto-enter off.
            pageUrl = url;
            previewLive = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { setPictureInPictureParams(pipParams()); } catch (IllegalStateException ignored) {}
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on subresources are ignored; only a failed main-frame load changes what is
            // shown.
            if (!request.isForMainFrame()) return;
            // A failed app page is retried once from the bundled copy
            // before the offline page is shown.
            if (!useBundle && bundled.contains("index.html") && isApp(request.getUrl())) {
                useBundle = true;
                // Reloads the same address, which fromBundle now answers from the bundle. If that
                // load fails too, useBundle is already set, so the offline page follows.
                view.loadUrl(request.getUrl().toString());
                return;
            }
            view.loadUrl(OFFLINE);
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Runs on the UI thread, where cameraRequest and the permission dialog are handled.
            runOnUiThread(() -> {
                // Only video capture, and only for the app.
                boolean camera = Arrays.asList(request.getResources())
                        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                if (!camera || !isApp(request.getOrigin())) {
                    request.deny();
                    return;
                }
                // Without the camera permission, ask for it and answer the page afterwards.
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    return;
                }
                // Only one request is parked at a time; a request still waiting is denied first.
                if (cameraRequest != null) cameraRequest.deny();
                cameraRequest = request;
                requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_ASK);
            });
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // A chooser still pending is answered with null, so the WebView is not left waiting on
            // it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            Intent picker = params.createIntent();
            // Multiple selection is allowed only when the page asked for it.
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(picker, PICK_FILES);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // With no picker app, false tells the WebView that no chooser was shown.
                fileCallback = null;
                return false;
            }
        }
    }
}
