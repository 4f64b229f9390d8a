/*
 * Checks the pull-to-refresh strip that sits beside the Cordova web view: its size and placement,
 * how a touch enlarges it for a while, and how a finished pull reloads the page. Each test
 * launches the app fresh and finds the strip as the second child of the web view's parent.
 * Expected sizes are written in dp and converted to pixels through the screen density before they
 * are compared with the layout params.
 */
package com.elnebex.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnebex.fraserhealth.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private WebView webView;
    private SwipeRefreshLayout strip;
    /**
     * Pixels per dp, used to turn the expected dp sizes into the pixel sizes that the layout
     * params hold.
     */
    private float density;

    @Before
    public void launch() {
        webView = MainActivityTest.webView(MainActivityTest.launch());
        strip = (SwipeRefreshLayout) ((ViewGroup) webView.getParent()).getChildAt(1);
        density = webView.getResources().getDisplayMetrics().density;
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) with no meta state is enough for the strip to register
        // a touch; no move or up event follows.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void assertStripSize(int heightDp) {
        // The strip stays 48 dp wide, and the cast truncates, so at density 2.75 the expected
        // width is 132 px.
        assertEquals((int) (48 * density), strip.getLayoutParams().width);
        assertEquals((int) (heightDp * density), strip.getLayoutParams().height);
    }

    @Test
    public void stripStandsBesideTheWebViewAtTheTopCentre() {
        // At rest the strip is 56 dp tall.
        assertStripSize(56);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) strip.getLayoutParams()).gravity);
    }

    @Test
    public void touchEnlargesTheStripForFiveSeconds() {
        touch();
        // A touch grows it to 130 dp tall.
        assertStripSize(130);

        // Advances the paused main looper's clock by 4900 ms and runs the tasks that fall due; the
        // strip stays enlarged until the full 5000 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertStripSize(130);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertStripSize(56);
    }

    @Test
    public void pullReloadsTheCurrentUrlAndShrinksTheStrip() throws ReflectiveOperationException {
        // A history entry other than index.html makes the reload target distinct from the start
        // page.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/www/page.html");
        touch();
        // Puts the strip into the refreshing state that a pull leaves it in.
        strip.setRefreshing(true);

        // Robolectric draws no frames, so the spinner's animation never ends to call the listener as a
        // pull does on a device; the test calls it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(strip)).onRefresh();

        // The listener reloaded the current URL, stopped the spinner and returned the strip to its
        // resting size.
        assertEquals("file:///android_asset/www/page.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(strip.isRefreshing());
        assertStripSize(56);
    }
}
