package com.raltalin.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034221;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int splash = 2131165437;
        public static int widget_bg = 2131165441;
        public static int widget_btn = 2131165442;
        public static int widget_preview = 2131165443;
        private drawable() {}
    }
    public static final class id {
        public static int widget_add = 2131231174;
        public static int widget_label = 2131231175;
        public static int widget_place = 2131231176;
        public static int widget_root = 2131231177;
        public static int widget_score = 2131231178;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int raltalin_widget = 2131427357;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689537;
        public static int package_name = 2131689647;
        public static int title_activity_main = 2131689660;
        public static int widget_desc = 2131689661;
        public static int widget_name = 2131689662;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
        private style() {}
    }
    public static final class xml {
        public static int raltalin_widget_info = 2131886080;
        public static int config = 2131886081;
        public static int file_paths = 2131886082;
        private xml() {}
    }
}
