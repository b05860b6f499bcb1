/*
 * Shows one video player page in a WebView below a close button. Main-frame navigation is confined
 * to that page, and the activity returns RESULT_OK when the page links to the enquiry section. The
 * chrome client swaps the layout for the player's full-screen view, and hideFullScreen, the back
 * button and onDestroy restore it. Lifecycle calls are forwarded to the WebView, which is
 * destroyed when the activity ends.
 */
package com.quatalin.trade.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class VideoActivity extends Activity {
  private WebView web;
  private View fullScreen;
  private WebChromeClient.CustomViewCallback fullScreenCallback;
  private LinearLayout root;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String lang = AppLanguage.normalize(getIntent().getStringExtra("lang"));
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(0, 64, 84));
    Button close = new Button(this);
    close.setText("← ABEX");
    close.setOnClickListener(view -> finish());
    // Converts 52 dp to pixels and rounds; e.g. density 2.75 gives 143 + 0.5, which truncates to
    // 143.
    int touch = (int) (52 * getResources().getDisplayMetrics().density + 0.5f);
    root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, touch));
    web = new WebView(this);
    // Height 0 with weight 1 lets the WebView take all the space left below the button.
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Lets the player start playback without a tap.
    settings.setMediaPlaybackRequiresUserGesture(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view is kept; a second request is declined at once through its own
        // callback.
        if (fullScreen != null) {
          callback.onCustomViewHidden();
          return;
        }
        fullScreen = view;
        fullScreenCallback = callback;
        // The normal layout is hidden rather than removed, so hideFullScreen can bring it back
        // unchanged.
        root.setVisibility(View.GONE);
        addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }

      @Override
      public void onHideCustomView() {
        hideFullScreen();
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Non-HTTPS navigations are blocked in every frame.
        if (!"https".equals(uri.getScheme())) return true;
        // HTTPS loads in subframes proceed, so embedded players can load.
        if (!request.isForMainFrame()) return false;
        // The enquiry link on the industrial construction page ends the activity with RESULT_OK
        // instead of loading.
        if ("abex.bg".equals(uri.getHost()) && "/industrial-construction/".equals(uri.getPath()) && "video-enquiry".equals(uri.getFragment())) {
          setResult(RESULT_OK);
          finish();
          return true;
        }
        // Any other main-frame navigation is blocked unless it targets the video player page on
        // the same host.
        return !"abex.bg".equals(uri.getHost()) || !"/video-player.html".equals(uri.getPath());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (!"https".equals(request.getUrl().getScheme())) {
          // Non-HTTPS subresource requests get an empty 403 response instead of a network load.
          return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        return null;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load.
        handler.cancel();
      }
    });
    // On API 35 and above, the root is padded by the system bar and display cutout insets so the
    // button is not drawn under them, and the listener consumes the insets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(value.left, value.top, value.right, value.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    web.loadUrl("https://abex.bg/video-player.html?lang=" + lang);
  }

  private void hideFullScreen() {
    if (fullScreen != null) {
      ((ViewGroup) fullScreen.getParent()).removeView(fullScreen);
      fullScreen = null;
      root.setVisibility(View.VISIBLE);
      if (fullScreenCallback != null) {
        fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (fullScreen != null) hideFullScreen();
    else finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (web != null) web.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override
  protected void onDestroy() {
    // Leaving full screen first detaches the custom view and notifies the player before the
    // WebView is destroyed.
    hideFullScreen();
    if (web != null) {
      web.stopLoading();
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
