package com.example.mdmagent;

public final class R {
    private R() {}
    public static final class drawable {
        public static int waltrone_logo = 0x7f030000;
        public static int waltrone_waiting_wallpaper = 0x7f030001;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_round = 0x7f060001;
        private mipmap() {}
    }
    public static final class xml {
        public static int device_admin_receiver = 0x7f0b0000;
        private xml() {}
    }
    public static final class style {
        public static int WaltroneAgentTheme = 0x7f090000;
        private style() {}
    }
}
