/*
 * Decides which HTTPS URLs the app may fetch. origin accepts one exact host on the default port
 * with a plain path, and attachment narrows that to a fixed set of download paths for each host.
 */
package com.quatalin.trade.preview;

import java.net.URI;

final class UrlPolicy {
  static boolean origin(String raw, String host) {
    try {
      URI uri = new URI(raw);
      // Rejecting percent escapes, "..", backslashes and any path that normalizing would change
      // keeps encoded or dotted variants from matching the path patterns below.
      return "https".equals(uri.getScheme()) && host.equals(uri.getHost()) && uri.getRawUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawPath() != null && !uri.getRawPath().contains("%")
          && !uri.getRawPath().contains("..") && !uri.getRawPath().contains("\\") && uri.normalize().getPath().equals(uri.getPath());
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean admin(String raw) {
    return origin(raw, "crm.trade-portal.example");
  }

  static boolean attachment(String raw, String host) {
    if (!origin(raw, host)) return false;
    // URI.create cannot throw here, because origin has already parsed the same string.
    String path = URI.create(raw).getPath();
    if ("abex.bg".equals(host)) return path.matches("/api/catalog/specifications/[a-f0-9]{32}");
    return path.equals("/api/admin/export") || path.equals("/google/ABEX_Sheets.gs")
        || path.matches("/api/admin/cms/specifications/[a-f0-9]{32}")
        || path.matches("/api/admin/leads/[A-Za-z0-9_-]+/offers/[a-f0-9]{32}/file")
        || path.matches("/api/admin/kyc/[a-f0-9]{32}/files/[a-f0-9]{32}");
  }
}
