/*
 * Robolectric tests of MainActivity started through WebLayer.startMainActivity. They check that
 * the AlipayPay, ApkDownload, ImageSave and WechatAuth plugins are registered with the bridge, and
 * that only a cold start puts a fading ImageView cover over the content. They also check how the
 * WebView's chrome client hosts a fullscreen video in the decor view, refuses a second one and
 * hands back-presses to the page.
 */
package com.dralerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The last child of android.R.id.content is drawn on top, which is where the cover sits.
     */
    private static View topOfContent(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startRegistersPluginsAndCoversOnlyAColdStartForAMoment() {
        MainActivity activity = WebLayer.startMainActivity(null).get();
        for (String plugin : new String[] {"AlipayPay", "ApkDownload", "ImageSave", "WechatAuth"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        View cover = topOfContent(activity);
        assertTrue(cover instanceof ImageView);
        assertNotNull(((ImageView) cover).getDrawable());

        // After 1400 ms the cover is still fully opaque and attached; 400 ms more (1800 ms in all)
        // sees it faded to alpha 0 and removed from the content.
        idleFor(1400);
        assertEquals(1f, cover.getAlpha(), 0f);
        assertNotNull(cover.getParent());
        idleFor(400);
        assertEquals(0f, cover.getAlpha(), 0f);
        assertNull(cover.getParent());

        // A non-null saved state marks a recreation, so no cover is added.
        MainActivity recreated = WebLayer.startMainActivity(new Bundle()).get();
        assertFalse(topOfContent(recreated) instanceof ImageView);
    }

    @Test
    public void videoFullscreenCoversTheWindowUntilThePageLeavesIt() {
        MainActivity activity = WebLayer.startMainActivity(null).get();
        WebView webView = activity.getBridge().getWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        boolean[] hidden = new boolean[2];

        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // While a video is already shown, a second custom view is refused: its own hide callback
        // runs at once and it never gets a parent.
        View second = new View(activity);
        chrome.onShowCustomView(second, () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertNull(second.getParent());

        // Back during fullscreen asks the page to leave with document.exitFullscreen() instead of
        // finishing the activity.
        activity.onBackPressed();
        assertEquals("document.exitFullscreen()", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
