/*
 * Drives a launched MainActivity's HormaAndroid JavaScript bridge and its WebChromeClient, then
 * checks what they change in the window, permissions, notifications and pending callbacks. Each
 * test starts from Harness.onPage, which launches home and then reports a page start at a chosen
 * address, so the bridge judges every call by that page's origin, with ELSEWHERE as the
 * other-origin case. Bridge methods are reached by reflection through Harness.call. Camera and
 * file chooser requests are hand-built subclasses handed straight to the chrome client, and their
 * answers are read back from the Camera fields or from the list of callback values.
 */
package com.galrorex.remote;

import static com.galrorex.remote.Harness.HOME;
import static com.galrorex.remote.Harness.call;
import static com.galrorex.remote.Harness.onPage;
import static com.galrorex.remote.Harness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Another host than HOME's, so a page reported here counts as off the app origin.
     */
    private static final String ELSEWHERE = "https://else.example/";

    /**
     * keepAwake has no getter, so its effect is read from the window: FLAG_KEEP_SCREEN_ON is set
     * or cleared in the window attributes.
     */
    private static boolean keptAwake(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Granted through the application's shadow, so the activity then sees the permission as held
     * and does not ask for it.
     */
    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    @Test
    public void bridgeDrivesTheDeviceForAppPages() throws Exception {
        MainActivity activity = onPage(HOME);
        // White sets both the status bar and the navigation bar to opaque white and turns on light
        // status-bar icons.
        call(activity, "setBarColor", "#FFFFFF");
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // A dark colour turns the light navigation-bar flag off again.
        call(activity, "setBarColor", "#102030");
        flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // A string that doesn't parse as a colour is ignored, so the bar keeps #102030, read back
        // with full alpha as 0xFF102030.
        call(activity, "setBarColor", "not a colour");
        assertEquals(0xFF102030, activity.getWindow().getStatusBarColor());

        call(activity, "keepAwake", true);
        assertTrue(keptAwake(activity));
        // previewLive is a private field, so it is read by reflection. With it on, entering
        // picture-in-picture sends the page hormaPip(true).
        call(activity, "previewLive", true);
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "previewLive"));
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.hormaPip && window.hormaPip(true)",
                shadowOf(web(activity)).getLastEvaluatedJavascript());

        // Without the permission, askNotify returns false and starts the runtime request for
        // POST_NOTIFICATIONS, and notice posts nothing and returns false.
        assertFalse((Boolean) call(activity, "askNotify"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse((Boolean) call(activity, "notice", "Asked", "body"));
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted, askNotify returns true. The two notices post under ids 100 and 101, and a
        // null body is accepted. A null title makes notice return false.
        assertTrue((Boolean) call(activity, "askNotify"));
        assertTrue((Boolean) call(activity, "notice", "First", "one"));
        assertTrue((Boolean) call(activity, "notice", "Second", null));
        assertFalse((Boolean) call(activity, "notice", null, "no title"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Posting creates the "answers" channel that the notifications use.
        assertEquals("answers", manager.getNotificationChannel("answers").getId());
        assertEquals("First", shadowOf(manager).getNotification(100).extras.getString("android.title"));
        assertEquals("Second", shadowOf(manager).getNotification(101).extras.getString("android.title"));

        // The bridge reports the same version name and code that MainActivityTest reads from the
        // package.
        assertEquals("1.0.4", call(activity, "versionName"));
        assertEquals(5, call(activity, "versionCode"));

        // A new page resets the per-page state.
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), HOME + "x", null);
        assertFalse(keptAwake(activity));
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "previewLive"));
    }

    /**
     * Repeats the calls above from an ELSEWHERE page. Each call must leave the bars, the window
     * flags, previewLive and the notifications as they were.
     */
    @Test
    public void bridgeRefusesPagesOffTheAppOrigin() throws Exception {
        // Granted first, so a false from askNotify or notice can only come from the origin check
        // and not from a missing permission.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = onPage(ELSEWHERE);
        int before = activity.getWindow().getStatusBarColor();
        call(activity, "setBarColor", "#FFFFFF");
        assertEquals(before, activity.getWindow().getStatusBarColor());
        call(activity, "keepAwake", true);
        assertFalse(keptAwake(activity));
        call(activity, "previewLive", true);
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "previewLive"));
        assertFalse((Boolean) call(activity, "askNotify"));
        assertFalse((Boolean) call(activity, "notice", "Title", "body"));
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
    }

    /** A camera request as the WebView hands it over; records the answer. */
    private static final class Camera extends PermissionRequest {
        /**
         * getOrigin parses this text on each call, and the activity compares the result with the
         * app origin.
         */
        final String origin;
        /**
         * Stays null until grant or deny is called, so null means the activity still holds the
         * request.
         */
        String answer;

        Camera(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() {
            // Asks only for video capture, the one resource these tests cover.
            return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    /** Answers the runtime permission dialog as the system does. */
    private static void answer(Activity activity, int result) {
        // Takes the permission dialog that the activity started for a result and returns the
        // platform's permission-result extras for CAMERA alone, so the activity gets its
        // permission callback with the given result.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /**
     * Off-origin requests are denied at once. Home requests wait for the runtime dialog unless
     * CAMERA is already held, and then the WebView request gets the dialog's answer.
     */
    @Test
    public void cameraIsGrantedOnlyToTheAppWithPermission() {
        MainActivity activity = onPage(HOME);
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Camera other = new Camera(ELSEWHERE);
        chrome.onPermissionRequest(other);
        assertEquals("denied", other.answer);

        Camera first = new Camera(HOME);
        chrome.onPermissionRequest(first);
        // Left unanswered while the runtime dialog is shown.
        assertNull(first.answer);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", first.answer);

        Camera refused = new Camera(HOME);
        chrome.onPermissionRequest(refused);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);

        // A request made while the dialog shows replaces the parked one, which is denied.
        Camera parked = new Camera(HOME);
        chrome.onPermissionRequest(parked);
        chrome.onPermissionRequest(new Camera(HOME));
        assertEquals("denied", parked.answer);

        // With CAMERA already held, the request is granted at once and no dialog is started.
        grant(Manifest.permission.CAMERA);
        Camera allowed = new Camera(HOME);
        chrome.onPermissionRequest(allowed);
        assertEquals("granted", allowed.answer);
    }

    /** A file chooser request as the WebView hands it over. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * The activity reads this mode to decide whether the picker allows several files.
         */
        final int mode;

        Chooser(int mode) { this.mode = mode; }
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Returns a plain GET_CONTENT picker. EXTRA_ALLOW_MULTIPLE is added to it later, which is
         * why the test below can read that extra at all.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    @Test
    public void fileChooserAnswersPicksAndCancels() {
        MainActivity activity = onPage(HOME);
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Each answer is appended, including null, so the list's order and size record every time
        // the callback is called.
        ValueCallback<Uri[]> callback = answers::add;

        // True tells the WebView the chooser was taken over. In MODE_OPEN the picker must carry
        // EXTRA_ALLOW_MULTIPLE as false, since the default read here is true.
        assertTrue(chrome.onShowFileChooser(web, callback, new Chooser(Chooser.MODE_OPEN)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick arrives as the result's data and comes back as a one-element array.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a")));
        assertEquals(Uri.parse("content://a"), answers.get(0)[0]);

        chrome.onShowFileChooser(web, callback, new Chooser(Chooser.MODE_OPEN_MULTIPLE));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://b"));
        clip.addItem(new ClipData.Item(Uri.parse("content://c")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.onActivityResult(7, Activity.RESULT_OK, picked);
        assertEquals(2, answers.get(1).length);
        assertEquals(Uri.parse("content://c"), answers.get(1)[1]);

        chrome.onShowFileChooser(web, callback, new Chooser(Chooser.MODE_OPEN));
        // A second chooser answers the pending one with null.
        chrome.onShowFileChooser(web, callback, new Chooser(Chooser.MODE_OPEN));
        // The first of the two choosers is answered with null as soon as the second one opens.
        assertNull(answers.get(2));
        // A cancel with no data answers the open chooser with null. A total of four answers shows
        // that no callback was answered twice.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
        assertEquals(4, answers.size());
    }
}
