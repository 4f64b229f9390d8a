/*
 * Adds a pull-to-refresh gesture on top of the Cordova web view. At startup, on the UI thread, a
 * SwipeRefreshLayout holding an empty ScrollView is added to the web view's parent, pinned top
 * centre and kept as a small strip. A touch grows the strip taller so a pull can be followed, and
 * a delayed task shrinks it back after five seconds. A completed pull reloads the current URL,
 * then ends the spinner and shrinks the strip at once. The flag swipeLayoutIsLarge is shared by
 * the touch listener, the delayed task and setSwipeRefreshSize.
 */
package com.elnebex.pulltorefresh;

import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class PullToRefresh extends CordovaPlugin {

    private static String TAG = "PullToRefresh";

    /**
     * Size selectors for setSwipeRefreshSize; any value other than LARGE gives the small size.
     */
    private static int LAYOUT_SWIPE_REFRESH_LARGE = 1;
    private static int LAYOUT_SWIPE_REFRESH_SMALL = 2;

    /**
     * True while the strip is enlarged; setSwipeRefreshSize keeps it in step with the size it
     * applies.
     */
    private boolean swipeLayoutIsLarge;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static int REFRESH_TIMEOUT_MILLIS = 5000;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        setUpPullToRefresh();
    }

    private void setUpPullToRefresh() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout is placed beside the web view in the same parent, not inside it.
                ViewGroup parentLayout = (ViewGroup) webView.getView().getParent();

                swipeRefreshLayout = new SwipeRefreshLayout(cordova.getContext());

                parentLayout.addView(swipeRefreshLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

                // SwipeRefreshLayout tracks a pull against its child; an empty ScrollView cannot
                // scroll up, so a pull is always accepted.
                ScrollView scrollView = new ScrollView(cordova.getContext());

                swipeRefreshLayout.addView(scrollView, new FrameLayout
                        .LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

                // Must follow addView, because setSwipeRefreshSize edits the layout params that
                // addView attached.
                setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        // The method calls setRefreshing(false) when it's finished.
                        Log.d("[PullToRefresh]", "On Refresh");

                        // Reload location
                        String currentUrl = webView.getUrl();
                        // Passing false reloads the page without recreating the plugins.
                        webView.loadUrlIntoView(currentUrl, false);
                        // The spinner is stopped right away instead of waiting for the page to
                        // finish loading.
                        swipeRefreshLayout.setRefreshing(false);

                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                    }
                });

                swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Expand swipeRefreshLayout to be touchable
                        if (!swipeLayoutIsLarge) {
                            setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_LARGE);

                            swipeLayoutIsLarge = true;

                            // TODO: Find a better way to shrink the swipeRefreshLayout back
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the shrink if a completed refresh already made the
                                    // strip small.
                                    if (swipeLayoutIsLarge) {
                                        Log.d(TAG, "Shrinking back the swipeRefreshLayout");
                                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                                    }
                                }
                            }, REFRESH_TIMEOUT_MILLIS);
                        }

                        // Returning false leaves the event unconsumed, so the layout still handles
                        // the pull itself.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Converts dp to pixels with the screen density. At density 2.0, the small size of 48×56 dp
     * becomes 96×112 px and the large size of 48×130 dp becomes 96×260 px.
     */
    private void setSwipeRefreshSize(int refreshSize) {
        int dimWidth = 48;
        int dimHeight;

        if (refreshSize == LAYOUT_SWIPE_REFRESH_LARGE) {
            swipeLayoutIsLarge = true;
            dimHeight = 130;
        } else {
            swipeLayoutIsLarge = false;
            dimHeight = 56;
        }

        // applyDimension returns a float, and the cast truncates it toward zero.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimHeight,
                this.cordova.getActivity().getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimWidth,
                this.cordova.getActivity().getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = swipeRefreshLayout.getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;

        swipeRefreshLayout.setLayoutParams(layoutParams);

        Log.d(TAG, "Setting size to: Width=48 Height=" + dimHeight);
    }
}
