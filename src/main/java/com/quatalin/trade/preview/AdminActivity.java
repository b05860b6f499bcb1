/*
 * Hosts a full-screen WebView for the admin site, with a hidden retry label above it that appears
 * when a main-frame load fails. The WebViewClient lets only URLs accepted by UrlPolicy.admin load.
 * It routes attachment links to SecureDownload, and it either sends other tapped links to another
 * app or closes the screen. File uploads go from onShowFileChooser through the system document
 * picker into onActivityResult. The pending callback and the page that asked for it wait in files
 * and pickerPage until answered. lastPage tracks the latest admin page, so the retry tap reloads
 * it.
 */
package com.quatalin.trade.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;

public final class AdminActivity extends Activity {
    /**
     * Base address; onCreate adds the language query to it before the first load.
     */
    private static final String HOME = "https://crm.trade-portal.example/";
    /**
     * Request code for the document picker. onActivityResult offers every result to SecureDownload
     * first and handles only this code itself.
     */
    private static final int PICK = 1707;

    private WebView web;
    private TextView error;
    /**
     * Upload callback waiting for a picker result. Each path that answers it also sets it to null,
     * so it is not answered twice.
     */
    private ValueCallback<Uri[]> files;
    private String pickerPage;
    private String lastPage = HOME;
    private SecureDownload downloads;
    private OnBackInvokedCallback back;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window contents out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // Replaces any lang parameter on HOME with lang=en, so the first load and the retry target
        // use English.
        lastPage = AppLanguage.url(HOME, "en");
        error = new TextView(this); error.setPadding(24, 24, 24, 24); error.setText(errorText()); error.setVisibility(View.GONE);
        error.setOnClickListener(v -> web.loadUrl(lastPage));
        content.addView(error);
        web = new WebView(this);
        content.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        // From Android 15 apps draw edge to edge. The layout therefore pads itself by the system
        // bar, cutout and keyboard insets and consumes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) content.setOnApplyWindowInsetsListener((v, in) -> { Insets b = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); v.setPadding(b.left, b.top, b.right, b.bottom); return WindowInsets.CONSUMED; });
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setTextZoom(100);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        downloads = new SecureDownload(this, "crm.trade-portal.example");
        // The user agent and length are dropped; SecureDownload gets the URL, the
        // Content-Disposition header and the server's MIME type.
        web.setDownloadListener((download, ignoredAgent, disposition, advertisedType, ignoredLength) -> downloads.choose(download, disposition, advertisedType));
        web.setWebChromeClient(new WebChromeClient() { @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // Only admin pages may upload, and save mode is refused. Returning false tells WebView
            // this callback will not be used.
            if (!UrlPolicy.admin(view.getUrl()) || params.getMode() == FileChooserParams.MODE_SAVE) return false;
            // Any earlier unanswered request gets null before this one takes its place.
            cancelPicker(); files = cb; pickerPage = view.getUrl();
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE); pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png", "image/webp"});
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no picker app can start, the callback is answered with null. True is still
            // returned because the callback has been dealt with.
            try { startActivityForResult(pick, PICK); } catch (Exception e) { cancelPicker(); }
            return true; } });
        web.setWebViewClient(new WebViewClient() {
            // A new page load drops any pending picker, so a late result cannot reach a different
            // page. Only admin URLs become the retry target.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { cancelPicker(); error.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); if (UrlPolicy.admin(url)) lastPage = url; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (UrlPolicy.admin(url)) {
                    // Main-frame attachment links are downloaded, not displayed. With no header to
                    // go on, a URL containing "export" is treated as CSV and any other as PDF.
                    if (request.isForMainFrame() && UrlPolicy.attachment(url, "crm.trade-portal.example")) {
                        downloads.choose(url, null, url.contains("export") ? "text/csv" : "application/pdf");
                        return true;
                    }
                    return false;
                }
                // Non-admin links: a user-tapped main-frame link to the trade-portal origin closes
                // this screen.
                if (request.isForMainFrame() && request.hasGesture() && UrlPolicy.origin(url, "trade-portal.example")) { finish(); return true; }
                // Other tapped https or mailto links open in another app, and a failure to find
                // one is ignored. Every non-admin URL returns true, so none loads here.
                if (request.isForMainFrame() && request.hasGesture() && ("https".equals(request.getUrl().getScheme()) || "mailto".equals(request.getUrl().getScheme()))) try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
                return true;
            }
            // Subresources outside the admin policy get an empty 403 instead of reaching the
            // network. Returning null lets WebView fetch admin ones normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return UrlPolicy.admin(request.getUrl().toString()) ? null : new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError loadError) { if (request.isForMainFrame()) failed(); }
            // Only main-frame server errors (500 and up) switch to the retry label; 4xx pages are
            // shown as sent.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 500) failed(); }
            // Certificate errors are never bypassed: the load is cancelled and the retry label is
            // shown.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError loadError) { handler.cancel(); failed(); } });
        // From Android 13, back gestures go through the dispatcher. The callback is kept so
        // onDestroy can unregister it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { back = this::goBack; getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, back); }
        web.loadUrl(lastPage);
    }

    private String errorText() { return "No connection. Tap here to retry."; }
    /**
     * INVISIBLE keeps the WebView's layout space, so showing the label does not resize it.
     */
    private void failed() { web.setVisibility(View.INVISIBLE); error.setVisibility(View.VISIBLE); }
    /**
     * Answers a pending upload with null, meaning no files, and clears both fields.
     */
    private void cancelPicker() { if (files != null) files.onReceiveValue(null); files = null; pickerPage = null; }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // SecureDownload consumes its own results first. Any other request code is ignored, as is
        // a picker result with nothing waiting.
        if (downloads.result(request, result, data) || request != PICK || files == null) return;
        // The callback and page are taken out of the fields first, so every exit below answers
        // this request once.
        ValueCallback<Uri[]> callback = files; files = null; String expectedPage = pickerPage; pickerPage = null;
        ArrayList<Uri> selected = new ArrayList<>();
        try {
            // Files are accepted only if the WebView still shows the page that opened the picker
            // and that page passes the admin check. Otherwise selected stays empty and null is
            // sent.
            if (result == RESULT_OK && data != null && expectedPage != null && expectedPage.equals(web.getUrl()) && UrlPolicy.admin(expectedPage)) {
                ClipData clip = data.getClipData();
                // Multi-select results come as ClipData; more than 10 items, e.g. 11, rejects the
                // whole selection.
                if (clip != null) { if (clip.getItemCount() > 10) throw new SecurityException(); for (int i = 0; i < clip.getItemCount(); i++) selected.add(clip.getItemAt(i).getUri()); }
                else if (data.getData() != null) selected.add(data.getData());
                for (Uri item : selected) {
                    // Each URI must be a content URI whose authority is present, has no '@' and
                    // does not start with this app's package name. This process must also hold
                    // read permission for it. One failing URI rejects them all.
                    if (item == null || !ContentResolver.SCHEME_CONTENT.equals(item.getScheme()) || item.getAuthority() == null || item.getAuthority().contains("@") || item.getAuthority().startsWith(getPackageName()) || checkUriPermission(item, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) throw new SecurityException();
                }
            }
            // An empty list, as after cancelling, is sent as null rather than an empty array.
            callback.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
        } catch (Exception ignored) { callback.onReceiveValue(null); }
    }
    private void goBack() {
        // Close an open page dialog first; otherwise navigate back or leave.
        web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()", value -> { if (!"true".equals(value)) { if (web.canGoBack()) web.goBack(); else finish(); } });
    }
    /**
     * Back path before Android 13, using the same dialog-first logic.
     */
    @Override public void onBackPressed() { goBack(); }
    /**
     * Cookies are flushed to storage on pause, so the session survives if the process is killed.
     */
    @Override protected void onPause() { super.onPause(); web.onPause(); CookieManager.getInstance().flush(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * The pending upload is answered and the back callback unregistered before the WebView's cache
     * is cleared and it is destroyed.
     */
    @Override protected void onDestroy() { cancelPicker(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && back != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(back); if (web != null) { web.clearCache(true); web.destroy(); } super.onDestroy(); }
}
