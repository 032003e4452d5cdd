package dev.branenex.globalradio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ink = 2130837508;

        public static int orange = 2130837512;

        public static int paper = 2130837513;

        public static int site_bg = 2130837516;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968582;

        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;

        public static int offline_body = 2131296298;

        public static int offline_retry = 2131296299;

        public static int offline_title = 2131296300;

        public static int play_error = 2131296301;

        public static int root_countries = 2131296302;

        public static int root_genres = 2131296303;

        public static int root_recent = 2131296304;

        public static int root_spin = 2131296305;

        public static int search_hint = 2131296306;
    }

    public static final class style {
        private style() {}

        public static int Theme_GlobalRadio = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2131492864;

        public static int network_security_config = 2131492865;
    }
}
