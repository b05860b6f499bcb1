/*
 * Keeps the UI language as one of four codes in private preferences and rewrites a URL's lang
 * query parameter to match.
 */
package com.quatalin.trade.preview;

import android.content.Context;
import android.net.Uri;

final class AppLanguage {
    /**
     * Any value other than bg, tk or zh, including null, becomes en.
     */
    static String normalize(String value) { return "bg".equals(value) || "tk".equals(value) || "zh".equals(value) ? value : "en"; }
    static String get(Context context) { return normalize(context.getSharedPreferences("abex-ui", Context.MODE_PRIVATE).getString("language", "en")); }
    static void save(Context context, String value) { if (value != null && value.matches("en|bg|tk|zh")) context.getSharedPreferences("abex-ui", Context.MODE_PRIVATE).edit().putString("language", value).apply(); }
    static String url(String base, String language) {
        Uri original = Uri.parse(base);
        Uri.Builder builder = original.buildUpon().clearQuery();
        // Copies every other parameter, repeats included, then adds a single lang; e.g.
        // a=1&lang=bg with "zh" becomes a=1&lang=zh.
        for (String name : original.getQueryParameterNames()) if (!name.equals("lang")) for (String value : original.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        return builder.appendQueryParameter("lang", normalize(language)).build().toString();
    }

}
