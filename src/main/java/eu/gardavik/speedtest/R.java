package eu.gardavik.speedtest;

/** Static Android resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2130771968;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_fg = 2130837505;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2130968576;
        private xml() {}
    }
}
