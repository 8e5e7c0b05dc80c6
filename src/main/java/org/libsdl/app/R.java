package org.libsdl.app;

public final class R {
    private R() {}
    public static final class mipmap { public static int ic_launcher = 0x7f030000; private mipmap() {} }
    public static final class string { public static int app_name = 0x7f040000; private string() {} }
    public static final class style { public static int AppTheme = 0x7f050000; private style() {} }
    public static final class color {
        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
        public static int colorAccent = 0x7f010000;
        private color() {}
    }
    public static final class drawable { public static int gold_ghost = 0x7f020000; private drawable() {} }
}
