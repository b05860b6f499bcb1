/*
 * Drives AdminActivity under Robolectric, covering its start URL and window flag, request
 * filtering, the error view and retry, where taps lead, uploads through the file chooser, CSV
 * downloads written through the content resolver, and the back key. Each test gets a fresh
 * activity from start() and calls the WebViewClient and WebChromeClient the activity installed,
 * the way the WebView itself would. Download tests also need a local HTTP server, started once per
 * JVM, to which https URLs opened through java.net.URL are routed.
 */
package com.quatalin.trade.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    /**
     * CRM is the admin start URL the activity is expected to load; HEX is a 32-character lowercase
     * hex segment used wherever an attachment path needs an id.
     */
    private static final String CRM = "https://crm.trade-portal.example/", HEX = "0123456789abcdef0123456789abcdef";
    /**
     * Static so that every test instance shares one server, matching the stream handler factory,
     * which can be installed once per JVM.
     */
    private static HttpServer crm;
    private AdminActivity activity;
    private WebView web;
    private WebViewClient client;

    /** The CRM's stand-in: https URLs are sent to this server on 127.0.0.1, installed once for the JVM. */
    private static synchronized void startCrm() throws IOException {
        // URL.setURLStreamHandlerFactory throws if called a second time, so later calls must
        // return here.
        if (crm != null) return;
        // Port 0 lets the system choose a free port; the second 0 asks for the default backlog.
        crm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        crm.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Three answers by path: /api/admin/export gets a 302 to an offer file path, any path
            // ending in /file gets a small CSV, and anything else gets an HTML sign-in page.
            boolean redirect = path.equals("/api/admin/export"), file = path.endsWith("/file");
            byte[] body = (file ? "a,b\n1,2\n" : "<html>sign in</html>").getBytes(StandardCharsets.UTF_8);
            if (redirect) exchange.getResponseHeaders().add("Location", "/api/admin/leads/L1/offers/" + HEX + "/file");
            else exchange.getResponseHeaders().add("Content-Type", file ? "text/csv" : "text/html");
            // For the 302, -1 declares that no body follows; otherwise the length must equal the
            // bytes written next.
            exchange.sendResponseHeaders(redirect ? 302 : 200, redirect ? -1 : body.length);
            if (!redirect) exchange.getResponseBody().write(body);
            exchange.close();
        });
        crm.start();
        int port = crm.getAddress().getPort();
        // Returning null for other protocols keeps their default handlers; an https URL is
        // reopened as plain http on the local port with the same path and query, so a request for
        // /api/admin/export on any https host reaches this server at that path.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException { return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(); }
        });
    }

    @Before public void start() {
        // setup() runs create, start and resume, so the first page load and the client
        // registration have already happened.
        activity = Robolectric.buildActivity(AdminActivity.class).setup().get();
        web = TestWeb.of(activity);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * The error message is expected as the first child of the WebView's parent.
     */
    private TextView error() { return (TextView) ((ViewGroup) web.getParent()).getChildAt(0); }
    /**
     * Always sends a main-frame request and returns the client's override decision, where true
     * means the WebView does not load the URL itself.
     */
    private boolean open(String url, boolean gesture) { return client.shouldOverrideUrlLoading(web, TestWeb.request(url, true, gesture)); }

    @Test public void opensTheCrmSecurelyAndBlocksOtherRequests() {
        // The start URL carries the default language, en, as its lang parameter.
        assertEquals(CRM + "?lang=en", shadowOf(web).getLastLoadedUrl());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // null lets the WebView fetch a subresource of the admin host, while another host gets a
        // 403 response from the client.
        assertNull(client.shouldInterceptRequest(web, TestWeb.request(CRM + "app.js", false, false)));
        assertEquals(403, client.shouldInterceptRequest(web, TestWeb.request("https://tracker.example/t.js", false, false)).getStatusCode());
    }

    @Test public void errorsShowRetryWhichReloadsTheLastAdminPage() {
        // The second onPageStarted, on another host, checks that retry still targets the last
        // admin page and not the latest page.
        client.onPageStarted(web, CRM + "leads", null);
        client.onPageStarted(web, "https://elsewhere.example/", null);
        // A 404 leaves the error view hidden, while the 503 below shows it.
        client.onReceivedHttpError(web, TestWeb.request(CRM + "leads", true, false), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals(View.GONE, error().getVisibility());
        client.onReceivedHttpError(web, TestWeb.request(CRM + "leads", true, false), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Collections.emptyMap(), null));
        assertEquals(View.VISIBLE, error().getVisibility());
        // INVISIBLE keeps the WebView in the layout, unlike GONE, while the message is shown.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("No connection. Tap here to retry.", error().getText().toString());
        error().performClick();
        assertEquals(CRM + "leads", shadowOf(web).getLastLoadedUrl());
        // Starting the reloaded page hides the error view again.
        client.onPageStarted(web, CRM + "leads", null);
        assertEquals(View.GONE, error().getVisibility());
        boolean[] cancelled = {false};
        // The handler records cancel(), so the test requires a certificate error to be cancelled
        // and to bring up the same error view.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, CRM));
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, error().getVisibility());
    }

    @Test public void navigationStaysOnTheCrmAndHandsOtherLinksOn() {
        // Admin links load in place (false), while the export path is taken over even without a
        // gesture and opens a save-document picker for CSV.
        assertFalse(open(CRM + "leads/L1", true));
        assertTrue(open(CRM + "api/admin/export", false));
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("text/csv", save.getType());
        // Another https link without a user gesture is dropped and starts nothing; with a gesture
        // it goes to an external viewer.
        assertTrue(open("https://example.org/help", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(open("https://example.org/help", true));
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).getNextStartedActivity().getData());
        // mailto links are handed on as ACTION_VIEW too, but a plain http link starts nothing even
        // with a gesture.
        assertTrue(open("mailto:office@example.org", true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(open("http://example.org/", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Tapping the admin host's parent domain finishes the activity instead of opening
        // anything.
        assertFalse(activity.isFinishing());
        assertTrue(open("https://trade-portal.example/", true));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the chooser through the WebChromeClient, checks the picker intent, feeds the given
     * result back and returns what the page's callback received. received starts as {Uri.EMPTY},
     * so a null delivery can be told apart from no delivery at all.
     */
    private Uri[] upload(int mode, int result, Intent data) {
        Uri[][] received = {{Uri.EMPTY}};
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker is limited to these four MIME types, and multiple selection follows the
        // chooser mode.
        assertArrayEquals(new String[]{"application/pdf", "image/jpeg", "image/png", "image/webp"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).receiveResult(pick, result, data);
        return received[0];
    }

    /**
     * Builds a picker result whose ClipData holds count document URIs of the given scheme,
     * numbered 0 to count - 1. With count 0 the clip stays null.
     */
    private static Intent picked(int count, String scheme) {
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            ClipData.Item item = new ClipData.Item(Uri.parse(scheme + "://com.android.providers.downloads.documents/document/" + i));
            if (clip == null) clip = new ClipData("files", new String[]{"*/*"}, item); else clip.addItem(item);
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test public void uploadsHandOnlyPickedContentUrisToThePage() {
        // Two content URIs reach the page in order, while a file URI, eleven URIs or a cancel each
        // deliver null.
        assertArrayEquals(new Uri[]{Uri.parse("content://com.android.providers.downloads.documents/document/0"), Uri.parse("content://com.android.providers.downloads.documents/document/1")},
                upload(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, picked(2, "content")));
        assertNull(upload(WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, picked(1, "file")));
        assertNull(upload(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, picked(11, "content")));
        assertNull(upload(WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null));
    }

    /**
     * Starts a download, accepts the save picker with a content URI backed by target, waits for
     * the copy and returns the latest toast. The expected title, leads.csv, comes from the
     * Content-Disposition argument.
     */
    private String download(String url, ByteArrayOutputStream target) throws Exception {
        startCrm();
        // Reset so that a toast from an earlier download in the same test is not read back.
        ShadowToast.reset();
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"leads.csv\"", "text/csv", 0);
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("leads.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/9");
        shadowOf(activity.getContentResolver()).registerOutputStream(file, target);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(file));
        // Joins the activity's background copy thread by its name, for up to 20 seconds each, so
        // the bytes are written before target is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ABEX-document")) thread.join(20000);
        // Runs pending main-looper tasks before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void downloadsFollowRedirectsAndSaveOnlyFiles() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The export URL is redirected to an offer file, and its CSV body is saved as sent.
        assertEquals("File saved", download(CRM + "api/admin/export", saved));
        assertEquals("a,b\n1,2\n", saved.toString(StandardCharsets.UTF_8));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // The specification URL gets the HTML sign-in page, which is refused with a message and
        // leaves the output empty.
        assertEquals("Not saved. Check connection and sign in again if needed.", download(CRM + "api/admin/cms/specifications/" + HEX, page));
        assertEquals(0, page.size());
        // An HTML page with no Content-Disposition opens no save picker.
        shadowOf(web).getDownloadListener().onDownloadStart(CRM + "leads", "agent", null, "text/html", 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Back first evaluates script in the page, and a "true" reply stops there with no history
     * step. With "false" the WebView goes back when it can, and the activity finishes when it
     * cannot.
     */
    @Test public void backClosesADialogFirstThenGoesBackThenLeaves() {
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
