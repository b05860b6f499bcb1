/*
 * Saves a file that the page offers for download to a location the user picks. It works in two
 * steps that must run in order. choose checks the URL against UrlPolicy, remembers it and opens
 * the system create-document picker. result, fed from the activity's result callback, takes the
 * picked content URI and copies the response body into it on a background thread. The pending URL
 * and the running flag stop a second download from starting while a pick or a copy is under way,
 * and outcome messages appear as toasts on the UI thread.
 */
package com.quatalin.trade.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SecureDownload {
  /**
   * Request code passed to the picker; result returns false for any other code so the activity can
   * route it elsewhere.
   */
  static final int SAVE_FILE = 1706;
  private final Activity owner;
  private final String host;
  private String pending;
  /**
   * Set on the calling thread before the worker starts and cleared by the worker in finally, so
   * choose sees its value across threads.
   */
  private volatile boolean running;

  SecureDownload(Activity owner, String host) {
    this.owner = owner;
    this.host = host;
  }

  void choose(String url, String contentDisposition, String mime) {
    // Ignores the call while a pick is waiting or a copy is running, and for any URL the
    // attachment policy rejects.
    if (pending != null || running || !UrlPolicy.attachment(url, host)) return;
    pending = url;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    create.addCategory(Intent.CATEGORY_OPENABLE);
    // A declared type without a slash, or one naming HTML, falls back to a generic binary type for
    // the picker.
    create.setType(mime != null && mime.contains("/") && !mime.contains("html") ? mime : "application/octet-stream");
    // Path separators and control characters become underscores, so the suggested name stays a
    // single file name; names over 160 characters get a fixed title instead.
    String name = URLUtil.guessFileName(url, contentDisposition, mime).replaceAll("[\\\\/\\p{Cntrl}]", "_");
    create.putExtra(Intent.EXTRA_TITLE, name.length() > 160 ? "ABEX_Document" : name);
    try {
      owner.startActivityForResult(create, SAVE_FILE);
    } catch (Exception couldNotOpenPicker) {
      pending = null;
      notice("Cannot open the file picker / Изборът на файл е недостъпен");
    }
  }

  boolean result(int requestCode, int resultCode, Intent data) {
    if (requestCode != SAVE_FILE) return false;
    String source = pending;
    // Cleared before any other check, so a cancelled or failed pick still lets choose start a new
    // one.
    pending = null;
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || source == null) return true;
    Uri target = data.getData();
    // Only content-scheme targets are written, since the output goes through the content resolver.
    if (!ContentResolver.SCHEME_CONTENT.equals(target.getScheme())) return true;
    // Cookies are read here, before the worker starts, and sent with each request so the signed-in
    // session carries over to the download.
    String cookies = CookieManager.getInstance().getCookie(source);
    running = true;
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        String location = source;
        // Redirects are followed by hand so every hop is checked against the policy.
        for (int redirect = 0; ; redirect++) {
          // This check runs before each request, so at most five requests are made: four redirects
          // followed by a final response; a fifth redirect fails.
          if (redirect >= 5) throw new IOException();
          if (!UrlPolicy.attachment(location, host)) throw new SecurityException();
          connection = (HttpURLConnection) new URL(location).openConnection();
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(20000);
          connection.setInstanceFollowRedirects(false);
          connection.setUseCaches(false);
          if (cookies != null) connection.setRequestProperty("Cookie", cookies);
          connection.setRequestProperty("User-Agent", "ABEX-Android/1.9");
          int code = connection.getResponseCode();
          if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
              || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
            String next = connection.getHeaderField("Location");
            if (next == null) throw new IOException();
            // A relative Location is resolved against the current hop, e.g. "file" from
            // ".../offers/x/" becomes ".../offers/x/file", and the policy checks the result on the
            // next pass.
            location = new URL(new URL(location), next).toString();
            connection.disconnect();
            connection = null;
            continue;
          }
          if (code != HttpURLConnection.HTTP_OK) throw new IOException();
          String type = connection.getContentType();
          if (type == null || type.contains("html") || type.contains("json")) throw new IOException();
          // 33554432 bytes is 32 MiB; an unknown length (-1) passes here, and the limit is then
          // enforced while copying.
          if (connection.getContentLengthLong() > 33554432L) throw new IOException();
          break;
        }
        // Mode "wt" truncates any existing content at the target before writing.
        try (InputStream in = connection.getInputStream(); OutputStream out = owner.getContentResolver().openOutputStream(target, "wt")) {
          if (out == null) throw new IOException();
          byte[] buffer = new byte[16384];
          int count;
          long written = 0;
          while ((count = in.read(buffer)) != -1) {
            written += count;
            if (written > 33554432L) throw new IOException();
            out.write(buffer, 0, count);
          }
        }
        notice("File saved / Файлът е запазен");
      } catch (Exception couldNotSave) {
        // A failed copy removes the partly written document, and any error from that removal is
        // ignored.
        try { DocumentsContract.deleteDocument(owner.getContentResolver(), target); } catch (Exception ignored) {}
        notice("Not saved. Check connection and sign in again if needed. / Не е запазено. Проверете връзката и входа.");
      } finally {
        if (connection != null) connection.disconnect();
        running = false;
      }
    }, "ABEX-document").start();
    return true;
  }

  private void notice(String text) {
    owner.runOnUiThread(() -> {
      if (!owner.isFinishing()) {
        // For AdminActivity only the text before the first " / " separator is shown.
        Toast.makeText(owner, owner instanceof AdminActivity ? text.split(" / ", 2)[0] : text, Toast.LENGTH_LONG).show();
      }
    });
  }
}
