package com.cyvetor.app;

public final class R {
    private R() {}
    public static final class string { private string() {} public static int app_name = 2131296258; }
    public static final class drawable { private drawable() {} public static int ic_notif = 2131034133; }
    public static final class color { private color() {} public static int ic_bg = 2130968587; public static int verde = 2130968588; }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_foreground = 2131230721;
    }
    public static final class style { private style() {} public static int AppTheme = 2131361792; }
}
