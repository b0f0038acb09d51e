package kr.obvedor.memory10;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int splash = 0x7f070071;
        public static int widget_bg = 0x7f070075;
        public static int widget_cta_bg = 0x7f070076;
        public static int widget_preview = 0x7f070077;
    }

    public static final class id {
        private id() {}

        public static int w_bottom = 0x7f0800c2;
        public static int w_check1 = 0x7f0800c3;
        public static int w_check2 = 0x7f0800c4;
        public static int w_check3 = 0x7f0800c5;
        public static int w_concept = 0x7f0800c6;
        public static int w_cta = 0x7f0800c7;
        public static int w_d7 = 0x7f0800c8;
        public static int w_date = 0x7f0800c9;
        public static int w_line = 0x7f0800ca;
        public static int w_progress = 0x7f0800cb;
        public static int w_progress_text = 0x7f0800cc;
        public static int w_ref = 0x7f0800cd;
        public static int w_root = 0x7f0800ce;
        public static int w_status = 0x7f0800cf;
        public static int w_week = 0x7f0800d0;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int widget_large = 0x7f0b002d;
        public static int widget_medium = 0x7f0b002e;
        public static int widget_preview = 0x7f0b002f;
        public static int widget_small = 0x7f0b0030;
        public static int widget_xlarge = 0x7f0b0031;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int title_activity_main = 0x7f0d0029;
        public static int widget_description = 0x7f0d002a;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int memory_widget_info = 0x7f100004;
        public static int network_security_config = 0x7f100005;
    }
}
