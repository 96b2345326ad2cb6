package cn.obvotra.foundstar;

public final class R {
    private R() {
    }

    public static final class color {
        public static int night_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int connecting_sky = 0x7f040001;
        public static int connection_error_body = 0x7f040002;
        public static int connection_error_title = 0x7f040003;
        public static int location_permission_settings = 0x7f040004;
        public static int navigation_community = 0x7f040005;
        public static int navigation_explore = 0x7f040006;
        public static int navigation_more = 0x7f040007;
        public static int no_app_for_link = 0x7f040008;
        public static int open_in_browser = 0x7f040009;
        public static int refresh_page = 0x7f04000a;
        public static int retry_connection = 0x7f04000b;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FoundStar = 0x7f050000;

        private style() {
        }
    }
}
