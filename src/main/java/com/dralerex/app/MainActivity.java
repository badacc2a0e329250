/*
 * Hosts the Capacitor web app: it registers four plugins, swaps in a chrome client that shows HTML
 * video fullscreen as an overlay on the window's decor view, and shows an image cover on a cold
 * start. Fullscreen state lives in videoFullscreenView and its callback, set by
 * showVideoFullscreenView and cleared by hideVideoFullscreenView. Back presses and focus changes
 * consult that state to exit fullscreen through the page or to re-hide the system bars.
 */
package com.dralerex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    /**
     * Non-null exactly while a fullscreen video view is attached to the decor view.
     */
    private View videoFullscreenView;
    private WebChromeClient.CustomViewCallback videoFullscreenCallback;

    // 冷启动封面：先停留 LAUNCH_COVER_DURATION，再用 LAUNCH_COVER_FADE_OUT 淡出并移除。
    private static final long LAUNCH_COVER_DURATION = 1500L;
    private static final long LAUNCH_COVER_FADE_OUT = 300L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered list.
        this.registerPlugin(AlipayPlugin.class);
        this.registerPlugin(ApkDownloadPlugin.class);
        this.registerPlugin(ImageSavePlugin.class);
        this.registerPlugin(WechatAuthPlugin.class);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate because the bridge and its WebView exist only from then on.
        getBridge().getWebView().setWebChromeClient(new VideoFullscreenChromeClient(getBridge(), this));
        // 仅冷启动时显示启动封面
        if (savedInstanceState == null) {
            showLaunchCover();
        }
    }

    @Override
    public void onBackPressed() {
        if (videoFullscreenView != null) {
            // Asks the page to leave fullscreen instead of finishing; the WebView then reports
            // onHideCustomView, which runs hideVideoFullscreenView.
            getBridge().getWebView().evaluateJavascript("document.exitFullscreen()", null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can come back while focus is elsewhere, so they are hidden again whenever
        // focus returns during fullscreen.
        if (hasFocus && videoFullscreenView != null) {
            hideSystemBars();
        }
    }

    void showVideoFullscreenView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view is kept; a second request is dismissed at once through its own
        // callback.
        if (videoFullscreenView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoFullscreenView = view;
        videoFullscreenView.setBackgroundColor(Color.BLACK);
        videoFullscreenCallback = callback;
        ((ViewGroup) getWindow().getDecorView()).addView(
            videoFullscreenView,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        );
        hideSystemBars();
        // Sensor orientation lets the video rotate to landscape; hideVideoFullscreenView locks
        // back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    void hideVideoFullscreenView() {
        if (videoFullscreenView == null) {
            return;
        }
        ((ViewGroup) getWindow().getDecorView()).removeView(videoFullscreenView);
        // Cleared before the callback runs, so if the callback leads back into this method the
        // early return prevents a second removal.
        videoFullscreenView = null;
        if (videoFullscreenCallback != null) {
            videoFullscreenCallback.onCustomViewHidden();
            videoFullscreenCallback = null;
        }
        showSystemBars();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // Swiping shows the bars only briefly, keeping the video immersive.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void showSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * With no splash drawable nothing is added and no timer is posted.
     */
    private void showLaunchCover() {
        Drawable icon = getDrawable(R.drawable.splash);
        if (icon == null) {
            return;
        }
        final ImageView cover = new ImageView(this);
        cover.setImageDrawable(icon);
        // Clickable so touches stop at the cover instead of reaching the WebView below it.
        cover.setClickable(true);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addContentView(cover, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Starts after 1500 ms and fades alpha from 1 to 0 over 300 ms, so the cover is gone about
        // 1.8 s after onCreate.
        final Runnable hideCover = () -> {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(cover, View.ALPHA, 1f, 0f);
            fadeOut.setDuration(LAUNCH_COVER_FADE_OUT);
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    ViewGroup parent = (ViewGroup) cover.getParent();
                    // The parent is checked because the cover may already be detached by the time
                    // the fade ends.
                    if (parent != null) parent.removeView(cover);
                }
            });
            fadeOut.start();
        };

        new Handler(Looper.getMainLooper()).postDelayed(hideCover, LAUNCH_COVER_DURATION);
    }

    /**
     * Static nested class that forwards the WebView's custom view events to the activity it holds.
     */
    private static class VideoFullscreenChromeClient extends BridgeWebChromeClient {
        private final MainActivity activity;

        VideoFullscreenChromeClient(Bridge bridge, MainActivity activity) {
            super(bridge);
            this.activity = activity;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            activity.showVideoFullscreenView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            activity.hideVideoFullscreenView();
        }
    }
}
