/*
 * Gives the plugin tests a shared launch helper and web view lookup, and checks that starting the
 * app loads the configured start page and starts both plugins.
 */
package com.elnebex.fraserhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does; the tests of the plugins run in the app it starts. */
    public static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the manifest, and the assert checks that it names
        // MainActivity, so every launch also tests the manifest entry.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so Cordova has read its
        // config and loaded its plugins before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The WebView that CordovaActivity gives the id 100. */
    public static WebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    @Test
    public void startLoadsConfigAndInitializesBothPlugins() {
        WebView webView = webView(launch());

        // The launch URL from the Cordova config is the bundled index page.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // The debug line under the AndroidUtils tag shows that this plugin ran its start-up.
        assertTrue(ShadowLog.getLogsForTag("AndroidUtils").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("Running Android Utils plugin")));
        // The pull-to-refresh plugin shows up as a SwipeRefreshLayout placed as the second child
        // of the web view's parent.
        assertTrue(((ViewGroup) webView.getParent()).getChildAt(1) instanceof SwipeRefreshLayout);
    }
}
