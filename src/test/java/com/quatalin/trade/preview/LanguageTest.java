/*
 * Checks that AppLanguage stores and reads back the language, that it rewrites the lang parameter
 * of URLs, and that NativeText looks up phrases, using the application context Robolectric
 * provides.
 */
package com.quatalin.trade.preview;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test public void savedLanguageIsReadBackAndUnknownOnesAreNotSaved() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing saved the language reads as en.
        assertEquals("en", AppLanguage.get(context));
        AppLanguage.save(context, "tk");
        assertEquals("tk", AppLanguage.get(context));
        // An unsupported code and null are both ignored, so tk stays saved.
        AppLanguage.save(context, "fr");
        AppLanguage.save(context, null);
        assertEquals("tk", AppLanguage.get(context));
    }

    @Test public void urlReplacesLangAndKeepsOtherParameters() {
        // lang is removed wherever it stood and appended last, repeated parameters keep their
        // order, and an unsupported code falls back to en.
        assertEquals("https://crm.trade-portal.example/leads?page=2&tag=a&tag=b&lang=bg", AppLanguage.url("https://crm.trade-portal.example/leads?lang=zh&page=2&tag=a&tag=b", "bg"));
        assertEquals("https://crm.trade-portal.example/?lang=en", AppLanguage.url("https://crm.trade-portal.example/", "xx"));
    }

    @Test public void nativeTextTranslatesForTkAndZhOnly() {
        // Only tk and zh have entries; for bg, or for a phrase with no entry, the text comes back
        // unchanged.
        assertEquals("Dolandyryş", NativeText.translate("Admin panel", "tk"));
        assertEquals("管理后台", NativeText.translate("Admin panel", "zh"));
        assertEquals("取消", NativeText.translate("Cancel", "zh"));
        assertEquals("Admin panel", NativeText.translate("Admin panel", "bg"));
        assertEquals("Unknown", NativeText.translate("Unknown", "zh"));
    }
}
