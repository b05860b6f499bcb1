package com.quatalin.trade.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    private static final String HOST = "crm.trade-portal.example", HEX = "0123456789abcdef0123456789abcdef";

    @Test public void originTakesOnlyCleanHttpsUrlsOfTheHost() {
        assertTrue(UrlPolicy.origin("https://crm.trade-portal.example/leads?id=1", HOST));
        assertTrue(UrlPolicy.origin("https://crm.trade-portal.example:443/", HOST));
        assertFalse(UrlPolicy.origin("http://crm.trade-portal.example/", HOST));
        assertFalse(UrlPolicy.origin("https://trade-portal.example/", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example.evil.example/", HOST));
        assertFalse(UrlPolicy.origin("https://user@crm.trade-portal.example/", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example:8443/", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example/a%2f..%2fb", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example/a/../b", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example/a/./b", HOST));
        assertFalse(UrlPolicy.origin("https://crm.trade-portal.example/a\\b", HOST));
        assertFalse(UrlPolicy.origin("not a url", HOST));
    }

    @Test public void attachmentTakesAdminPathsForTheAdminHostAndOnlyTheCatalogueForAbex() {
        for (String path : new String[]{"/api/admin/export", "/google/ABEX_Sheets.gs", "/api/admin/cms/specifications/" + HEX,
                "/api/admin/leads/L-1_a/offers/" + HEX + "/file", "/api/admin/kyc/" + HEX + "/files/" + HEX})
            assertTrue(path, UrlPolicy.attachment("https://" + HOST + path, HOST));
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/admin/leads", HOST));
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/admin/cms/specifications/" + HEX.toUpperCase(), HOST));
        assertFalse(UrlPolicy.attachment("https://" + HOST + "/api/catalog/specifications/" + HEX, HOST));
        assertFalse(UrlPolicy.attachment("http://" + HOST + "/api/admin/export", HOST));
        assertTrue(UrlPolicy.attachment("https://abex.bg/api/catalog/specifications/" + HEX, "abex.bg"));
        assertFalse(UrlPolicy.attachment("https://abex.bg/api/admin/export", "abex.bg"));
        assertFalse(UrlPolicy.attachment("https://abex.bg/api/catalog/specifications/" + HEX + "/x", "abex.bg"));
    }
}
