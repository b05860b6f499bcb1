/*
 * Tests VideoActivity under Robolectric: the player page it loads for a language extra, its close
 * button, which navigations its WebViewClient lets through, refuses or turns into a result, and
 * how full-screen video and the back key interact.
 */
package com.quatalin.trade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Builds a started activity whose intent carries the given lang extra, which may be null.
     */
    private static VideoActivity start(String lang) {
        return Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("lang", lang)).setup().get();
    }

    @Test public void loadsThePlayerInTheGivenOrDefaultLanguage() {
        assertEquals("https://abex.bg/video-player.html?lang=zh", shadowOf(TestWeb.of(start("zh"))).getLastLoadedUrl());
        // An unsupported code and a missing extra both load the player with lang=en.
        assertEquals("https://abex.bg/video-player.html?lang=en", shadowOf(TestWeb.of(start("fr"))).getLastLoadedUrl());
        assertEquals("https://abex.bg/video-player.html?lang=en", shadowOf(TestWeb.of(start(null))).getLastLoadedUrl());
    }

    @Test public void closeButtonFinishes() {
        VideoActivity activity = start("en");
        // The close button is expected as the first child of the WebView's parent.
        Button close = (Button) ((android.view.ViewGroup) TestWeb.of(activity).getParent()).getChildAt(0);
        assertEquals("← ABEX", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test public void enquiryLinkReturnsOkAndOtherPagesAreRefused() {
        VideoActivity activity = start("en");
        WebView web = TestWeb.of(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The player page in another language and a subframe embed both load (false).
        assertFalse(client.shouldOverrideUrlLoading(web, TestWeb.request("https://abex.bg/video-player.html?lang=bg", true, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, TestWeb.request("https://www.youtube-nocookie.com/embed/x", false, false)));
        // Any other page on the host, another host, or plain http is overridden (true), so the
        // WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, TestWeb.request("https://abex.bg/about/", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, TestWeb.request("https://evil.example/video-player.html", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, TestWeb.request("http://abex.bg/video-player.html", true, true)));
        // Subresources over http get a 403 response, while https ones on the player host pass
        // through as null.
        assertEquals(403, client.shouldInterceptRequest(web, TestWeb.request("http://abex.bg/poster.jpg", false, false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, TestWeb.request("https://abex.bg/poster.jpg", false, false)));
        assertFalse(activity.isFinishing());
        // Only the enquiry link ends the screen, setting RESULT_OK for the launcher to act on.
        assertTrue(client.shouldOverrideUrlLoading(web, TestWeb.request("https://abex.bg/industrial-construction/#video-enquiry", true, true)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * onShowCustomView hides the normal layout and attaches the video view. The first back removes
     * the view and calls the callback once, and only the second back finishes the activity.
     */
    @Test public void fullScreenHidesControlsAndBackRestoresThem() {
        VideoActivity activity = start("en");
        WebView web = TestWeb.of(activity);
        // root is the WebView's parent, the layout that full screen hides.
        View root = (View) web.getParent(), video = new View(activity);
        int[] hidden = {0};
        // hidden counts calls to the CustomViewCallback, which the test requires to happen exactly
        // once.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.GONE, root.getVisibility());
        assertTrue(video.isAttachedToWindow());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, root.getVisibility());
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
