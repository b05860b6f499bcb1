/*
 * Plain JUnit tests of UrlPolicy's two checks: origin, whether a URL is an https address on
 * exactly the given host, and attachment, whether a URL names a downloadable file for that host.
 * Both are static calls that need no Android runtime.
 */
package com.quatalin.trade.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    private static final String HOST = "crm.trade-portal.example", HEX = "0123456789abcdef0123456789abcdef";

    @Test public void originTakesOnlyCleanHttpsUrlsOfTheHost() {
        assertTrue(UrlPolicy.origin("https://crm.trade-portal.example/leads?id=1", HOST));
        // An explicit :443 is accepted as the default https port.
        assertTrue(UrlPolicy.origin("https://crm.trade-portal.example:443/", HOST));
        // Refused in turn: the wrong scheme, the parent host, a longer host, user info, another
        // port, encoded and literal dot segments, a backslash and text that is not a URL.
        for (String refused : new String[]{"http://crm.trade-portal.example/", "https://trade-portal.example/", "https://crm.trade-portal.example.evil.example/",
                "https://user@crm.trade-portal.example/", "https://crm.trade-portal.example:8443/", "https://crm.trade-portal.example/a%2f..%2fb",
                "https://crm.trade-portal.example/a/../b", "https://crm.trade-portal.example/a/./b", "https://crm.trade-portal.example/a\\b", "not a url"})
            assertFalse(refused, UrlPolicy.origin(refused, HOST));
    }

    @Test public void attachmentTakesAdminPathsForTheAdminHostAndOnlyTheCatalogueForAbex() {
        // On the admin host these export, script, specification, offer file and KYC file paths are
        // accepted.
        for (String path : new String[]{"/api/admin/export", "/google/ABEX_Sheets.gs", "/api/admin/cms/specifications/" + HEX,
                "/api/admin/leads/L-1_a/offers/" + HEX + "/file", "/api/admin/kyc/" + HEX + "/files/" + HEX})
            assertTrue(path, UrlPolicy.attachment("https://" + HOST + path, HOST));
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/admin/leads", HOST));
        // Hex segments must be lowercase, and the list path or the catalogue path are not
        // attachments on the admin host.
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/admin/cms/specifications/" + HEX.toUpperCase(), HOST));
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/catalog/specifications/" + HEX, HOST));
        assertFalse(UrlPolicy.attachment("http://" + HOST + "/api/admin/export", HOST));
        // On the public site host only the catalogue specification path is accepted, and it must
        // end at the hex segment.
        assertTrue(UrlPolicy.attachment("https://abex.bg/api/catalog/specifications/" + HEX, "abex.bg"));
        assertFalse(UrlPolicy.attachment("https://abex.bg/api/admin/export", "abex.bg"));
        assertFalse(UrlPolicy.attachment("https://abex.bg/api/catalog/specifications/" + HEX + "/x", "abex.bg"));
    }
}
