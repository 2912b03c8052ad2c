package com.galretec.app;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Kompas = 0x7f0d010e;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060065;
        public static int forest_bg = 0x7f06005e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f040034;
        public static int window_bg = 0x7f04005b;
        private color() {}
    }
}
