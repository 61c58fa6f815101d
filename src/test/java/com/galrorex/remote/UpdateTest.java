/*
 * Tests installUpdate end to end. The activity downloads an APK from a server opened on a
 * temporary folder, writes it into a PackageInstaller session and reports progress to the page as
 * hormaUpdate scripts, which scriptsUntil collects. The tests also check links that are refused
 * and how InstallReceiver handles each installer status, reading each report as the last script
 * the WebView evaluated.
 */
package com.galrorex.remote;

import static com.galrorex.remote.Harness.HOME;
import static com.galrorex.remote.Harness.call;
import static com.galrorex.remote.Harness.onPage;
import static com.galrorex.remote.Harness.scriptsUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * As the refusal cases below show, links are accepted only when they end in .apk and sit under
     * this path on the app host.
     */
    private static final String DOWNLOADS = "https://app.example/downloads/android/";

    private static String report(String state, String detail) {
        // Builds the exact script the page receives. The detail is inserted unescaped, which works
        // for the plain texts used here.
        return "window.hormaUpdate && window.hormaUpdate(\"" + state + "\",\"" + detail + "\")";
    }

    @Test
    public void updateDownloadsIntoSessionAndReportsToThePage() throws Exception {
        Path folder = Files.createTempDirectory("downloads");
        // A 300,000-byte file of zeros, under the name the link below asks for.
        Files.write(folder.resolve("remote-6.apk"), new byte[300_000]);
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder)) {
            MainActivity activity = onPage(HOME + "settings");
            assertTrue((Boolean) call(activity, "installUpdate", DOWNLOADS + "remote-6.apk"));
            // A second call made while the first is still running is refused.
            assertFalse((Boolean) call(activity, "installUpdate", DOWNLOADS + "remote-6.apk"));
            List<String> seen = scriptsUntil(activity, "installed");
            int last = -1;
            // All scripts but the last two are downloading reports. Their percents must rise
            // strictly and end at 100, for instance 12, 40, 87, 100.
            for (String script : seen.subList(0, seen.size() - 2)) {
                // The regex keeps only the digits between the quotes after "downloading".
                int percent = Integer.parseInt(script.replaceAll(".*\"downloading\",\"(\\d+)\"\\)", "$1"));
                assertTrue(seen.toString(), percent > last);
                last = percent;
            }
            assertEquals(100, last);
            assertEquals(report("installing", ""), seen.get(seen.size() - 2));
            assertEquals(report("installed", ""), seen.get(seen.size() - 1));
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // The install session is opened for the app's own package.
            assertEquals("com.galrorex.remote", installer.getAllSessions().get(0).getAppPackageName());
        }
    }

    @Test
    public void missingFileFailsAndBadLinksAreRefused() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn(Files.createTempDirectory("empty"))) {
            MainActivity activity = onPage(HOME);
            assertTrue((Boolean) call(activity, "installUpdate", DOWNLOADS + "gone.apk"));
            List<String> seen = scriptsUntil(activity, "failed");
            // A 404 answer is reported as failed, with the status code in the detail.
            assertEquals(report("failed", "The download answered 404."), seen.get(seen.size() - 1));
            // A new call is accepted after the failure, so a finished attempt no longer blocks the
            // next one.
            assertTrue((Boolean) call(activity, "installUpdate", DOWNLOADS + "gone.apk"));
            scriptsUntil(activity, "failed");

            // Refused without starting: a path outside /downloads/android/, a name without .apk, a
            // null link, and a call from an off-origin page.
            assertFalse((Boolean) call(activity, "installUpdate", "https://app.example/downloads/x.apk"));
            assertFalse((Boolean) call(activity, "installUpdate", DOWNLOADS + "remote.zip"));
            assertFalse((Boolean) call(activity, "installUpdate", (Object) null));
            MainActivity elsewhere = onPage("https://else.example/");
            assertFalse((Boolean) call(elsewhere, "installUpdate", DOWNLOADS + "remote.apk"));
        }
    }

    @Test
    public void installReceiverPassesOnEachStatus() {
        MainActivity activity = onPage(HOME);
        InstallReceiver receiver = new InstallReceiver();
        Intent confirm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // A pending user action starts the installer's confirm intent from the receiver's context,
        // with FLAG_ACTIVITY_NEW_TASK, and sends the page no report.
        receiver.onReceive(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other failure passes the installer's message on to the page as the detail.
        receiver.onReceive(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Signatures differ."));
        assertEquals(report("failed", "Signatures differ."),
                shadowOf(Harness.web(activity)).getLastEvaluatedJavascript());
        // With no status extra the status defaults to STATUS_FAILURE. With no message the page
        // gets a fixed text.
        receiver.onReceive(activity, new Intent());
        assertEquals(report("failed", "The update was not installed."),
                shadowOf(Harness.web(activity)).getLastEvaluatedJavascript());
    }
}
