package com.quatalin.trade.preview;

public final class R {
    public static final class style { public static final int AppTheme = 0x7f020000; }
    public static final class drawable { public static final int app_icon = 0x7f010000; }
}
