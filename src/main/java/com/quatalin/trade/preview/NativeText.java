/*
 * Maps a fixed set of English interface strings to Turkmen or Chinese text by language code, and
 * returns the English text itself when there is no match. Only "tk" and "zh" select a translation.
 * "en", "bg" and any other code get the English unchanged, so callers can pass every string
 * through it.
 */
package com.quatalin.trade.preview;

final class NativeText {
    /**
     * Lookup is by the exact English text. A string that differs by one character or in case falls
     * to the default and comes back untranslated, so changing a caller's wording means changing
     * the matching case label too. Example: translate("Open", "zh") gives 打开, while
     * translate("Open", "bg") gives "Open".
     */
    static String translate(String english, String language) {
        return switch (english) {
            // Each case checks tk before zh; any other language falls back to the English
            // argument.
            case "Catalogue" -> "tk".equals(language) ? "Katalog" : "zh".equals(language) ? "目录" : english;
            case "Project" -> "tk".equals(language) ? "Taslama" : "zh".equals(language) ? "项目" : english;
            case "Your KYC invitation" -> "tk".equals(language) ? "Şahsy KYC salgysy" : "zh".equals(language) ? "您的 KYC 邀请" : english;
            case "Open" -> "tk".equals(language) ? "Aç" : "zh".equals(language) ? "打开" : english;
            case "Admin panel" -> "tk".equals(language) ? "Dolandyryş" : "zh".equals(language) ? "管理后台" : english;
            case "Enquiry copied" -> "tk".equals(language) ? "Sowalnama göçürildi" : "zh".equals(language) ? "询盘已复制" : english;
            case "Copied. Paste your enquiry into a message or email." -> "tk".equals(language) ? "Göçürildi. Sowalnamaňyzy habara ýa-da e-poçta goýuň." : "zh".equals(language) ? "已复制，请将询盘粘贴到消息或邮件中。" : english;
            case "Enquiry saved. You can now share the file with your ABEX contact." -> "tk".equals(language) ? "Sowalnama saklandy. Faýly ABEX wekili bilen paýlaşyp bilersiňiz." : "zh".equals(language) ? "询盘已保存，可将文件分享给 ABEX 联系人。" : english;
            case "Share ABEX enquiry" -> "tk".equals(language) ? "ABEX sowalnamasyny paýlaş" : "zh".equals(language) ? "分享 ABEX 询盘" : english;
            case "Cancel" -> "tk".equals(language) ? "Ýatyr" : "zh".equals(language) ? "取消" : english;
            case "Could not save the file. Use Copy or Share instead." -> "tk".equals(language) ? "Faýly saklap bolmady. Göçüriň ýa-da paýlaşyň." : "zh".equals(language) ? "文件保存失败，请复制或分享。" : english;
            case "Sharing is unavailable. Use Copy or Save instead." -> "tk".equals(language) ? "Paýlaşmak elýeterli däl. Göçürmek ýa-da saklamak düwmesini ulanyň." : "zh".equals(language) ? "无法分享，请使用复制或保存。" : english;
            case "File picker unavailable. Open your KYC link in Chrome." -> "tk".equals(language) ? "Faýl saýlaýjy elýeterli däl. KYC salgysyny Chrome-da açyň." : "zh".equals(language) ? "无法打开文件选择器，请在 Chrome 中打开 KYC 链接。" : english;
            case "The file picker is unavailable. Use Copy or Share instead." -> "tk".equals(language) ? "Faýl saýlaýjy elýeterli däl. Göçüriň ýa-da paýlaşyň." : "zh".equals(language) ? "文件选择器不可用，请复制或分享。" : english;
            case "Select up to 10 PDF, JPG or PNG files using the document picker." -> "tk".equals(language) ? "Faýl saýlaýjyda 10-a çenli PDF, JPG ýa-da PNG faýly saýlaň." : "zh".equals(language) ? "请通过文件选择器选择最多 10 个 PDF、JPG 或 PNG 文件。" : english;
            case "Paste the personal link received from ABEX." -> "tk".equals(language) ? "ABEX-den alnan şahsy salgyny goýuň." : "zh".equals(language) ? "请粘贴 ABEX 发来的个人链接。" : english;
            case "A valid ABEX KYC invitation link is required." -> "tk".equals(language) ? "ABEX-den dogry şahsy KYC salgysy gerek." : "zh".equals(language) ? "需要有效的 ABEX KYC 邀请链接。" : english;
            case "This page requires internet. Reconnect and try again." -> "tk".equals(language) ? "Bu sahypa üçin internet gerek. Birigiň we täzeden synanyşyň." : "zh".equals(language) ? "此页面需要网络连接，请联网后重试。" : english;
            // Unknown strings, and a null language, return the English text. A null english
            // argument makes the switch throw NullPointerException.
            default -> english;
        };
    }
}
