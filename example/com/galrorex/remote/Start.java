/*
 * The start: Robolectric is this app's host here. Builds MainActivity through the activity
 * controller from a launch intent (a plain launch, or the link given as the first argument) and
 * prints the address that the WebView loaded.
 */
package com.galrorex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class Start {
    public static void main(String[] args) {
        System.setProperty("start.link", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            String link = System.getProperty("start.link");
            Intent intent = link.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }
}
