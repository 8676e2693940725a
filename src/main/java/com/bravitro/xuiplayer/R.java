package com.bravitro.xuiplayer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131230907;
        public static int banner = 2131230799;
        public static int stark_bolt = 2131230921;
        public static int stark_calendar = 2131230922;
        public static int stark_device = 2131230923;
        public static int stark_gear = 2131230924;
        public static int stark_grid = 2131230925;
        public static int stark_launcher = 2131230926;
        public static int stark_person = 2131230927;
        public static int stark_wordmark = 2131230928;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755072;
    }

    public static final class style {
        private style() {}

        public static int Theme_BraviTro = 2131820842;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;
        public static int stark_update_paths = 2131951619;
    }
}
