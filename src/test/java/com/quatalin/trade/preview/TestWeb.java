/*
 * Lets tests reach an activity's WebView without view ids and hand its WebViewClient made-up
 * requests in place of real WebView traffic.
 */
package com.quatalin.trade.preview;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

/** Finds an activity's WebView and builds the requests that the WebView would hand its client. */
final class TestWeb {
    /**
     * Searches depth first with children in index order, returning the first WebView reached, or
     * null if the tree has none.
     */
    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { WebView found = find(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }
    static WebView of(Activity activity) { return find(activity.getWindow().getDecorView()); }

    /**
     * Each request is a GET with no headers and is never a redirect; only the URL, the main-frame
     * flag and the gesture flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
