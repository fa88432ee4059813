package hu.dradatec.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int kp_window_bg = 2131034207;
    }

    public static final class style {
        private style() {}
        public static int Theme_DradaTec = 2131755856;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_assignment = 2131165319;
        public static int ic_bag = 2131165320;
        public static int ic_book = 2131165321;
        public static int ic_calendar = 2131165322;
        public static int ic_chart = 2131165329;
        public static int ic_chat = 2131165330;
        public static int ic_check = 2131165331;
        public static int ic_chevron_left = 2131165332;
        public static int ic_chevron_right = 2131165333;
        public static int ic_clock = 2131165335;
        public static int ic_close = 2131165337;
        public static int ic_delete = 2131165338;
        public static int ic_download = 2131165339;
        public static int ic_expand_more = 2131165341;
        public static int ic_home = 2131165343;
        public static int ic_label = 2131165345;
        public static int ic_launcher_background = 2131165346;
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_logo = 2131165348;
        public static int ic_more = 2131165352;
        public static int ic_notification = 2131165358;
        public static int ic_playlist_add = 2131165359;
        public static int ic_refresh = 2131165360;
        public static int ic_settings = 2131165362;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
